/*
 * Writes users, devices, shared items and votes straight into the backend's maps and reads back
 * device ids, search names and download states. Every read or write takes the backend's own
 * monitor, the same lock answersHeldDuring holds. Items made here get a content hash and a block
 * count, so downloads and searches treat them like ones the app shared.
 */
package ru.zenvaro.megashare.backend;

/** Test helper: puts data straight into the service replacement. */
public final class BackendSeed {
    private BackendSeed() {
    }

    /** A device with this id, of a new user. */
    public static Backend.Device device(int id) {
        Backend backend = backend();
        synchronized (backend) {
            Backend.User user = new Backend.User();
            user.id = backend.newId();
            user.login = "seed" + user.id;
            user.email = user.login + "@example.com";
            user.password = "";
            backend.users.put(user.id, user);
            Backend.Device device = new Backend.Device();
            device.id = id;
            device.user = user;
            device.uniqueDeviceID = "seed";
            backend.devices.put(device.id, device);
            return device;
        }
    }

    /** The unique device id that the service holds for this device. */
    public static String uniqueDeviceID(String dbDevice_id) {
        Backend backend = backend();
        synchronized (backend) {
            return backend.devices.get(Integer.parseInt(dbDevice_id)).uniqueDeviceID;
        }
    }

    /** A file of that size shared by a device of a new user. */
    public static void sharedFile(String name, long sizeBytes) {
        sharedFileOf(backend().newId(), name, sizeBytes);
    }

    /** A file with this content shared by this device (made if the service does not know it). */
    public static int sharedFileOf(int dbDevice_id, String name, byte[] content) {
        int id = sharedFileOf(dbDevice_id, name, content.length);
        Backend backend = backend();
        synchronized (backend) {
            backend.items.get(id).md5 = md5(content);
        }
        return id;
    }

    /** A file of that size shared by this device (made if the service does not know it); its id. */
    public static int sharedFileOf(int dbDevice_id, String name, long sizeBytes) {
        Backend backend = backend();
        Backend.Device device = backend.devices.containsKey(dbDevice_id) ? backend.devices.get(dbDevice_id) : device(dbDevice_id);
        synchronized (backend) {
            Backend.SharedItem file = new Backend.SharedItem();
            file.id = backend.newId();
            file.device = device;
            file.name = name;
            file.path = "/sdcard/" + name;
            file.md5 = md5(name.getBytes());
            file.sizeBytes = sizeBytes;
            file.blocksCount = (int) ((sizeBytes + 4095) / 4096);
            backend.items.put(file.id, file);
            return file.id;
        }
    }

    /** The likes and dislikes that the service counts for a shared file. */
    public static void votes(int fileId, int likes, int dislikes) {
        Backend backend = backend();
        synchronized (backend) {
            backend.items.get(fileId).likes = likes;
            backend.items.get(fileId).dislikes = dislikes;
        }
    }

    /** Runs the steps while the service answers nothing (its answers wait for them). */
    public static void answersHeldDuring(Runnable steps) {
        Backend backend = backend();
        synchronized (backend) {
            steps.run();
        }
    }

    /**
     * Lowercase-style hex of the MD5 digest via FileManager.bytesToHexString. Every Java platform
     * must provide MD5, so the catch only wraps the checked exception.
     */
    static String md5(byte[] content) {
        try {
            return ru.zenvaro.megashare.managers.FileManager.bytesToHexString(
                    java.security.MessageDigest.getInstance("MD5").digest(content));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Backend backend() {
        return ru.zenvaro.megashare.AndroidHost.backend();
    }

    /** Names of the files that the service's search by name finds (first page). */
    public static java.util.List<String> searchNames(String value) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement file : backend().search(0, value, 0))
            names.add(file.getAsJsonObject().get("filename").getAsString());
        return names;
    }

    /** The state the service holds for a download: downloading, completed or error (null: none). */
    public static String downloadState(int download_id) {
        Backend backend = backend();
        synchronized (backend) {
            Backend.Download download = backend.downloads.get(download_id);
            return download == null ? null : download.state;
        }
    }
}
