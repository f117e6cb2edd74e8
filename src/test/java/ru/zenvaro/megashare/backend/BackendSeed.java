package ru.zenvaro.megashare.backend;

/** Test helper: puts data straight into the service replacement. */
public final class BackendSeed {
    private BackendSeed() {
    }

    /** A file of that size shared by a device of a new user. */
    public static void sharedFile(String name, long sizeBytes) {
        Backend backend = ru.zenvaro.megashare.AndroidHost.backend();
        synchronized (backend) {
            Backend.User user = new Backend.User();
            user.id = backend.newId();
            user.login = "seed" + user.id;
            user.email = user.login + "@example.com";
            user.password = "";
            backend.users.put(user.id, user);
            Backend.Device device = new Backend.Device();
            device.id = backend.newId();
            device.user = user;
            device.uniqueDeviceID = "seed";
            backend.devices.put(device.id, device);
            Backend.SharedItem file = new Backend.SharedItem();
            file.id = backend.newId();
            file.device = device;
            file.name = name;
            file.path = "/sdcard/" + name;
            file.md5 = "d41d8cd98f00b204e9800998ecf8427e";
            file.sizeBytes = sizeBytes;
            file.blocksCount = (int) ((sizeBytes + 4095) / 4096);
            backend.items.put(file.id, file);
        }
    }
}
