package ru.zenvaro.megashare.managers;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.models.global.BlockRequest;
import ru.zenvaro.megashare.models.global.ByteBlock;
import ru.zenvaro.megashare.models.input.DownloadStartingStatus;
import ru.zenvaro.megashare.models.local.DownloadInfo;
import ru.zenvaro.megashare.models.output.SimpleCommand;

/**
 * Runs one file download at a time, block by block, over the file-transfer channel. Two static
 * timers keep retrying unfinished downloads from the local database.
 */
public class DownloadManager {

    /**
     * Reports the outcome of a download to the owner of this manager. It is called from background
     * and timer threads, not from the main thread.
     */
    public interface DownloadStatusChangedListener {
        void onStart(int download_id, String filename);
        void onComplete(int download_id, String filename);
        void onError(int download_id, String filename);
    }

    /**
     * This single flag lets at most one download chain run. Every path that ends a chain must
     * reset it to false, or the timers will never start another download. A new chain is
     * claimed through claimDownloading, so two threads cannot both start one.
     */
    private volatile boolean downloadingNow = false;
    int chanelsRestartCount = 0;
    /**
     * It starts at construction time so that the refresh timer does not treat a new manager as
     * stalled.
     */
    private volatile long lastDownloadedBlockTime = System.currentTimeMillis();
    /**
     * These are static, so a new manager cancels the timers of any earlier instance. Only one
     * timer of each kind stays alive.
     */
    private static Timer checkDownloadsTimer, downloadRefreshTimer;

    DownloadStatusChangedListener mainListener;

    public DownloadManager(DownloadStatusChangedListener listener) {
        mainListener = listener;
        // The first check runs 15 s after construction and then every 60 s.
        startTimerForCheckAndRunDownloads(); //запустим таймер для проверки и начала скачивания файлов
        startDownloadRefreshTimer();
    }

    /** True when no chain ran: the flag is then set for the caller's chain. */
    private synchronized boolean claimDownloading() {
        if (downloadingNow) return false;
        downloadingNow = true;
        return true;
    }

    public void createNewDownloadAndStart(final DownloadInfo downloadInfo) {
        ThisApp.getDBhelper().appendNewDownload(downloadInfo);
        // If a chain is already running, the new record is only stored. A timer check will pick it
        // up later.
        if (claimDownloading()) AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                startDownload(downloadInfo, new DownloadingListener() {
                    @Override
                    public void onNewBlock() {

                    }

                    @Override
                    public void onDownloadStop() {

                    }
                });
            }
        });
    }

    /**
     * This only stores the record. The download starts on the next timer check that the server
     * allows.
     */
    public void createNewDownload(final DownloadInfo downloadInfo) {
        ThisApp.getDBhelper().appendNewDownload(downloadInfo);
    }

    public void clearAllDownloads() {
        SimpleCommand simpleCommand = new SimpleCommand();
        //установим команда на удаление файлов загрузки
        simpleCommand.command = "clearAllDeviceDownloads";
        //передадим команду-запрос серверу
        ThisApp.sendFTCCommand(simpleCommand.command, new Gson().toJson(simpleCommand, SimpleCommand.class), new FileTransferWSConnector.OnServerResponseListener() {
            @Override
            public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
            }
        });

        //удалим все существующие загрузки из БД клиента
        ThisApp.getDBhelper().removeAllDownloadFromDB();
        ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.done));
    }

    ///////////////////////////////////////////////// ОСНОВНЫЕ МЕТОДЫ МНЕДЖЕРА ЗАГРУЗОК ///////////////////////////////////////////////////

    //непосредственно ЗАПУСК ЗАКАЧКИ
    public void startDownload(final DownloadInfo downloadInfo, final DownloadingListener listener) {
        // The flag is set before anything else, so timer checks that run meanwhile skip starting a
        // second chain.
        downloadingNow = true;

        if (ThisApp.isFTCOpened()) { //запушен сокет для передачи файлов. можно отправлять запрос на получение очередного блока
            chanelsRestartCount = 0; //канал открыт: попытки переподключения считаются заново
            final SimpleCommand command = new SimpleCommand();
            command.command = "giveMeFileBlock"; //команда явно подразумевет отправку запроса, а не получение ответа от сервера;

            //запихнем данные для запроса блока данных файла в команду
            BlockRequest blockRequest = new BlockRequest();
            blockRequest.setFile_id(downloadInfo.getFile_id());
            blockRequest.setTargetDbDevice_id(downloadInfo.getUploaderDevice_id());
            // Integer.parseInt throws NumberFormatException if dbDevice_id is not a decimal
            // integer.
            blockRequest.setDownloaderDbDevice_id(Integer.parseInt(ThisApp.getGlobals().dbDevice_id));
            // This is the count of blocks already written. It is raised only after a block is
            // written, so a block that fails to write is requested again.
            blockRequest.setDownloadedBlocksCount(downloadInfo.getDownloadedBlocks());
            command.params.put("blockRequest", blockRequest);

            String jsonStr = new Gson().toJson(command, SimpleCommand.class);

            //ОТПРАВКА ЗАПРОСА и ПОЛУЧЕНИЕ ОТВЕТА
            ThisApp.sendFTCCommand(command.command, jsonStr, new FileTransferWSConnector.OnServerResponseListener() {
                @Override
                public void OnResult(String Status, String StatusCode, String Message,  String Command,JsonElement Data) {

                    // Any response counts as activity, even ERROR. The refresh timer measures
                    // stalls from this time.
                    lastDownloadedBlockTime = System.currentTimeMillis();

                    if (Status.equals("OK")) { //все пучком, есть очередной блок
                        //получим очередной байт-блок в виле объекта в формате Gson
                        final ByteBlock newByteBlock = new Gson().fromJson(Data.getAsJsonObject().getAsJsonObject("byteBlock"), ByteBlock.class);
                        //старт уведомления по новому байт-блоку
                        listener.onNewBlock();
                        //запишем данные байт-блока в файл
                        try {
                            // The expected MD5 lets the file helper decide when the file is
                            // finished. The result arrives in onWriteComplete, possibly on another
                            // thread.
                            ThisApp.getFileIOHelper().appendByteBlockToFile(
                                    downloadInfo.getFilenameWithPath(),
                                    newByteBlock.getBase64Block(),
                                    downloadInfo.getMd5HashOfFile(), //нужно для проверки на завершение записи
                                    new FileIOHelper.OnWriteCompleteListener() {
                                        @Override
                                        public void onWriteComplete(final String newMD5OfFile, Boolean fileDownloaded) {
                                            // There are two completion paths. Here the file helper
                                            // says the file is whole. Below, the database update
                                            // reports completion after the block counter is
                                            // raised.
                                            if (fileDownloaded) { //проверим, загрузился ли файл на 100%
                                                downloadingNow = false;

                                                //контроль MD5-хешей для готового файла
                                                if (newMD5OfFile != null && newMD5OfFile.equals(downloadInfo.getMd5HashOfFile())) {
                                                    //меняем статус скачивания на ЗАВЕРШЕНО
                                                    ThisApp.getLogHelper().logInfo("DownloadManager", "MD5_new = "+newMD5OfFile+"... MD5_normal = "+downloadInfo.getMd5HashOfFile()+" \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. \u0424\u0430\u0439\u043b: "+downloadInfo.getFilename());
                                                    // The stored block count is set to the file's total,
                                                    // not to the running counter.
                                                    ThisApp.getDBhelper().setDownloadingComplete(Integer.toString(downloadInfo.getDownload_id()),Integer.toString(downloadInfo.getBlocksCount()));
                                                    //сделаем уведомление клиенту о том, что скачивание файла завершилось
                                                    mainListener.onComplete(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                                                } else {
                                                    // On an MD5 mismatch the record is marked as failed
                                                    // on the server and locally, and a notification is
                                                    // shown. mainListener is not called on this path.
                                                    ThisApp.getLogHelper().logError("DownloadManager", "MD5_new = "+newMD5OfFile+"... MD5_normal = "+downloadInfo.getMd5HashOfFile()+" --- \u041d\u0415 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. \u0424\u0430\u0439\u043b: "+downloadInfo.getFilename());
                                                    //в процессе скачивания произошла ошибка - пакет скачивался не весь
                                                    setDownloadError(downloadInfo.getDownload_id());
                                                    ThisApp.getHelpFuncs().showDownloadStatusNotifi(true, downloadInfo.getFilename());
                                                }

                                            } else {
                                                //после успешного добавления очередного блока обновим кол-во скачанных блоков, увеличив на 1
                                                downloadInfo.setDownloadedBlocks(downloadInfo.getDownloadedBlocks() + 1);

                                                //обновим состояние скачиваемой загрузки в БД; в ответ получим флаг того, что файл загружен полностью
                                                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                                                    @Override
                                                    public void doOnBackground() {
                                                        //проверим сначала, а не удалил ли ее пользователь во время закачки - а то будет ошибка, если мы пытаемся обновить несуществующую запись
                                                        if (ThisApp.getDBhelper().isDownloadExist(Integer.toString(downloadInfo.getDownload_id()))) {
                                                            //запись существует... можно обновить
                                                            Boolean downloadComplete = ThisApp.getDBhelper().updateDownload(Integer.toString(downloadInfo.getDownload_id()),Integer.toString(downloadInfo.getDownloadedBlocks()));
                                                            if (downloadComplete) { //запрос очередного блока вернул флаг того, что загрузка завершена (получен последний блок)
                                                                downloadingNow = false;
                                                                //контроль MD5-хешей - это только для готового файла

                                                                if (newMD5OfFile.equals(downloadInfo.getMd5HashOfFile())) {
                                                                    ThisApp.getLogHelper().logInfo("DownloadManager", "MD5_new = "+newMD5OfFile+"... MD5_normal = "+downloadInfo.getMd5HashOfFile()+" \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. \u0424\u0430\u0439\u043b: "+downloadInfo.getFilename());
                                                                    //сделаем уведомление клиенту о том, что скачивание файла завершилось
                                                                    mainListener.onComplete(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                                                                } else {
                                                                    ThisApp.getLogHelper().logError("DownloadManager", "MD5_new = "+newMD5OfFile+"... MD5_normal = "+downloadInfo.getMd5HashOfFile()+" --- \u041d\u0415 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u0435\u0442. \u0424\u0430\u0439\u043b: "+downloadInfo.getFilename());
                                                                    //в процессе скачивания произошла ошибка - пакет скачивался не весь
                                                                    setDownloadError(downloadInfo.getDownload_id());
                                                                    ThisApp.getHelpFuncs().showDownloadStatusNotifi(true, downloadInfo.getFilename());
                                                                }


                                                            } else { //загрузка еще не завершилась, но один блок мы получили. начнем по заданию скачку следующего блока.
                                                                // The next block is requested from this background
                                                                // job, so the chain goes on until completion, an
                                                                // error or deletion of the record.
                                                                startDownload(downloadInfo, listener);
                                                            }

                                                        } else {
                                                            //упсссс... пользователь удалил запись о скачивании ИМЕННО В ПРОЦЕССЕ ЗАГРУЗКИ, однако мы судорожно пытаемся обновить ее в БД - ошибка.
                                                            downloadingNow = false;
                                                            //запись не существует - ошибка записи данных в БД. Вероятно, пользователь отменил закачку, а мы прошли контроль цепочки запросов и записи/обновления ее в БД.
                                                            listener.onDownloadStop();
                                                            mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                                                            ThisApp.getLogHelper().logError("DownloadManager", "\u041e\u0448\u0438\u0431\u043a\u0430: \u0437\u0430\u043a\u0430\u0447\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430.");
                                                            ThisApp.getHelpFuncs().showDownloadStatusNotifi(true, downloadInfo.getFilename());
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });

                        } catch (IOException e) {
                            // A write failure ends the chain. The record keeps its block count, so
                            // a later timer check can resume from the same block.
                            e.printStackTrace();
                            downloadingNow = false;
                            listener.onDownloadStop();
                            mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                            ThisApp.getLogHelper().logError("DownloadManager", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0438\u0441\u0438 \u0431\u0430\u0439\u0442-\u0431\u043b\u043e\u043a\u0430 \u0432 \u0444\u0430\u0439\u043b!");
                        }
                    } else if (Status.equals("ERROR")) { //хмм, сервер нам дал ошибку
                        // The server refused the block. The chain stops, and a later timer check
                        // may try again.
                        downloadingNow = false;
                        listener.onDownloadStop();
                        mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                        ThisApp.getLogHelper().logError("DownloadManager", "\u041e\u0448\u0438\u0431\u043a\u0430 #1 \u043f\u0440\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0435 \u0431\u0430\u0439\u0442-\u0431\u043b\u043e\u043a\u0430 \u0443 \u0440\u0430\u0437\u0434\u0430\u044e\u0449\u0435\u0433\u043e: "+Message);
                    } else {
                        // Any status other than OK or ERROR is handled like ERROR. Only the log
                        // text differs.
                        downloadingNow = false;
                        listener.onDownloadStop();
                        mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                        ThisApp.getLogHelper().logError("DownloadManager", "\u041e\u0448\u0438\u0431\u043a\u0430 #2 \u043f\u0440\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0435 \u0431\u0430\u0439\u0442-\u0431\u043b\u043e\u043a\u0430 \u0443 \u0440\u0430\u0437\u0434\u0430\u044e\u0449\u0435\u0433\u043e: "+Message);
                    }
                }
            });

        } else {
            //если ФТК еще не запущен, то это может быть следствием разрыва соединения с главным сервером.
            //повторно подключимся к главному серверу (запустим сокет ДТК + идет ФТК)
            if (chanelsRestartCount <= 3) {
                // The counter is checked before it is raised, so counts 0 to 3 pass. That gives at
                // most four reconnect attempts in a row before the else branch gives up; an open
                // file channel resets it.
                chanelsRestartCount++;
                if (ThisApp.isConnectionServiceRunning()) ThisApp.getConnectionServiceInstance().runDTC(); //сервис мог быть остановлен системой
                try {
                    // This blocks the calling thread (a background job or a timer thread) for 10 s
                    // while the channels reconnect, then asks for the block again. The wait counts
                    // as activity for the refresh timer, so it does not start a second chain meanwhile.
                    lastDownloadedBlockTime = System.currentTimeMillis();
                    Thread.sleep(10000);
                    startDownload(downloadInfo, listener);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    listener.onDownloadStop();
                    mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                    ThisApp.getLogHelper().logError("DownloadManager", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u0438 \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u041a\u041f\u0414 \u0438 \u041a\u041f\u0424.");
                    // The flag is reset only when the wait is interrupted.
                    downloadingNow = false;
                }
            } else {

                downloadingNow = false;
                listener.onDownloadStop();
                mainListener.onError(downloadInfo.getDownload_id(), downloadInfo.getFilename());
                ThisApp.getLogHelper().logError("DownloadManager", "\u0412\u044b\u0448\u0435\u043b \u0438\u0437 \u0440\u0435\u043a\u0443\u0440\u0441\u0438\u0438 \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044e \u043f\u043e \u0438\u0441\u0442\u0435\u0447\u0435\u043d\u0438\u044e \u0447\u0438\u0441\u043b\u0430 \u043f\u043e\u043f\u044b\u0442\u043e\u043a \u043f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u043d\u0430\u043b\u043e\u0432.");
            }
        }
    }

    /**
     * Marks a download as failed. The server is told only if the file channel is open, with no
     * reply handler. The local record is always updated.
     */
    public void setDownloadError(int download_id) {
        SimpleCommand simpleCommand = new SimpleCommand();
        //укажем задание для сервера
        simpleCommand.command = "setDownloadError";
        //воткнем id download по которому будет сортировка в БД
        simpleCommand.params.put("download_id", download_id);
        //передадим серверу задание на обновление записи в БД главного сервера. (вот тут уж ответ не так важен).
        if (ThisApp.isFTCOpened()) ThisApp.sendFTCCommand(simpleCommand.command, new Gson().toJson(simpleCommand, SimpleCommand.class), null);
        //обновим запись и в локальной БД клиента.
        ThisApp.getDBhelper().setDownloadingError(Integer.toString(download_id));
    }

    private void startTimerForCheckAndRunDownloads() {
        // A new manager replaces the previous static timer instead of adding a second one.
        if (checkDownloadsTimer != null) {
            checkDownloadsTimer.cancel();
            checkDownloadsTimer = null;
        }
        checkDownloadsTimer = new Timer();
        checkDownloadsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkDownloads();
            }
        }, 15000, 60000);
    }

    /**
     * Asks the server, one record at a time, whether each unfinished download may resume, and
     * starts the first one allowed. It does nothing when the user is not logged in or the file
     * channel is closed; it tries no reconnect here, so the next tick retries.
     */
    public void checkDownloads() {

        if (ThisApp.getGlobals().userIsLogged) { //если пользователь залогинен

            //загрузка доступных для скачивания закачек из локальной БД, которые не имеют статус полной загрузки
            final ArrayList<DownloadInfo> downloadInfos = ThisApp.getDBhelper().getDownloads(false);

            //запишем инфу в лог
            ThisApp.getLogHelper().logInfo("DownloadManager", "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0437\u0430\u043a\u0430\u0447\u0435\u043a \u043d\u0430 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u044c \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f (\u0434\u043e\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f). \u0417\u0430\u043a\u0430\u0447\u0435\u043a \u043a \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435: "+Integer.toString(downloadInfos.size()));


            if (ThisApp.isFTCOpened()) { //FTC - файлотранспортный канал
                //для каждой закачки (файла) из списка закачек спросим на сервере, может ли идти ее докачка на текущем устройстве.
                for (final DownloadInfo thisDownload : downloadInfos) {



                    // The flag is rechecked on every pass. Once the response callback has started
                    // a chain, the next pass ends the whole scan.
                    if (!downloadingNow) { //если загрузка не идет, то будем стартовать.

                        ThisApp.getLogHelper().logInfo("DownloadManager", "\u0414\u0435\u043b\u0430\u044e \u0437\u0430\u043f\u0440\u043e\u0441 (\u043f\u043e \u0442\u0430\u0439\u043c\u0435\u0440\u0443) \u043f\u0440\u0430\u0432\u0430 \u043d\u0430 \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u0430...");

                        //через count down latch подождем пока с сервера придет ответ на запрос доступности старта скачки
                        //вспомогательный объект для реализации задержки для получения ответа от сервера.
                        final CountDownLatch START = new CountDownLatch(1);

                        //собираем запрос в виде объекта команды
                        SimpleCommand simpleCommand = new SimpleCommand();
                        //установим команду
                        simpleCommand.command = "canStartDownload";
                        //подготовим список параметров запроса
                        simpleCommand.params.put("download_id", thisDownload.getDownload_id()); //уникальный счетчик закачки у клиента, по которому происходит сортировка закачек.
                        simpleCommand.params.put("file_id", thisDownload.getFile_id()); //ID файла на сервере
                        simpleCommand.params.put("targetDbDevice_id", thisDownload.getUploaderDevice_id()); //идентификатор раздающего устройства.
                        //передадим ему через сокеты ФТК (файлотранспортный канал). двойной вложенностью конвертнем объект команды в строку формата Gson

                        ThisApp.sendFTCCommand(simpleCommand.command, new Gson().toJson(simpleCommand, SimpleCommand.class), new FileTransferWSConnector.OnServerResponseListener() {
                            @Override
                            public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                                // The flag is tested again because the other timer may have
                                // started a chain between sending the request and getting this
                                // reply.
                                if (Status.equals("OK") && !downloadingNow) { //если можно начинать скачку, а также текущая скачка еще не запущена (на 100% точно. на всякий случай лишь)
                                    DownloadStartingStatus downloadStartingStatus = new Gson().fromJson(Data.getAsJsonObject(), DownloadStartingStatus.class);
                                    if (downloadStartingStatus.isCanStartDownload() && claimDownloading()) {

                                        //погнали скачивать
                                        startDownload(thisDownload, new DownloadingListener() {
                                            @Override
                                            public void onNewBlock() {
                                            }

                                            @Override
                                            public void onDownloadStop() {
                                            }
                                        });
                                    }
                                }

                                // The latch is released for every reply, including refusals and
                                // errors. Without this the timer thread would wait forever.
                                START.countDown();
                            }
                        });


                        try {
                            // This waits with no timeout. A reply that never arrives keeps this
                            // timer thread blocked.
                            START.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //если хоть по одной закачке выяснилось, что скачка уже идет, то дальнейшее перечисление закачек не имеет смысла!
                        ThisApp.getLogHelper().logInfo("DownloadManager", "\u0423\u0436\u0435 \u0438\u0434\u0435\u0442 \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435. \u0412 \u0434\u0440\u0443\u0433\u043e\u0439 \u0440\u0430\u0437 \u043d\u0430\u0447\u043d\u0443 \u0437\u0430\u043a\u0430\u0447\u043a\u0443...");
                        return;
                    }
                }
            }
        }
    }

    //по таймеру в случае отсутствия докачки файла некоторое время(скорее всего, был разрыв соединения)
    // необходимо запускать метод перезапуска докачки файла.
    private void startDownloadRefreshTimer() {
        // Any previous static refresh timer is cancelled, so one runs at a time.
        if (downloadRefreshTimer == null) {
            downloadRefreshTimer = new Timer();
        } else {
            downloadRefreshTimer.cancel();
            downloadRefreshTimer = null;

            downloadRefreshTimer = new Timer();
        }
        downloadRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                long timeDiff =  currentTime - lastDownloadedBlockTime;
                // timeDiff is converted to whole seconds, so the limit is 15 s without a response.
                // After that the flag is cleared so that checkDownloads may start a new chain.
                if (TimeUnit.MILLISECONDS.toSeconds(timeDiff) >= 15) { //если 15 секунд мы не скачивали блоки
                    downloadingNow = false;
                }

                //запустим процедуру проверки и запуска скачиваний (если нужно)
                checkDownloads();
            }
        }, 15000, 20000);
    }

    ///////////////////////////////////////////////// ИНТЕРФЕЙСЫ-VOID'ы ОБРАТНОГО ВЫЗОВА //////////////////////////////////////////////////
    private interface DownloadingListener {
        /**
         * This is called before each received block is written.
         */
        void onNewBlock();
        /**
         * This is called when a chain ends on an error or a deleted record. It is not called on
         * completion.
         */
        void onDownloadStop();
    }
}
