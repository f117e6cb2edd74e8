/*
 * A RecyclerView adapter shows file search results as rows and loads further results in pages of
 * 30 over the data channel. Binding the last row calls getMoreData, which sends a "searchFiles"
 * command carrying a growing offset and appends the answer to values on the main thread. The
 * download button runs a chain of checks and then sends "createNewDownload" over the file channel;
 * the answer is turned into a DownloadInfo for the download manager. The three-dots button opens a
 * menu that copies or shares a row's MD5 hash or megalink. The flags waitingServerAnswer and
 * waitingMoreData keep at most one request of each kind in flight.
 */
package ru.zenvaro.megashare.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.managers.DataTransferWSConnector;
import ru.zenvaro.megashare.managers.FileTransferWSConnector;
import ru.zenvaro.megashare.models.input.FoundedFile;
import ru.zenvaro.megashare.models.local.DownloadInfo;
import ru.zenvaro.megashare.models.output.SimpleCommand;

public class FoundedFilesAdapterRecycler extends RecyclerView.Adapter<FoundedFilesAdapterRecycler.FoundedFileViewHolder> {

    /**
     * The constructor keeps the caller's list itself, so rows appended by getMoreData are visible
     * to whoever passed it in.
     */
    public ArrayList<FoundedFile> values;
    private Context context;

    /**
     * Set once a page arrives with fewer than 30 items; after that, binding the last row asks for
     * nothing more.
     */
    public Boolean noMoreItems = false;
    /**
     * Sent unchanged with every page request, together with searchType.
     */
    String searchValue = "";
    int searchType = 0;


    /**
     * Offset sent as "watchedItems". It starts at 0 and grows by 30 before each request, so the
     * first request sends 30 and the second sends 60.
     */
    public int itemsWatched;

    /**
     * Looks up each row view once when the row is inflated, so binding only sets text, colors and
     * listeners.
     */
    static class FoundedFileViewHolder extends RecyclerView.ViewHolder {
        LinearLayout moreMenu;
        TextView fileName_txt;
        TextView fileDesc_txt;
        TextView fileSize_txt;

        TextView likesCount_txt;
        TextView dislikesCount_txt;

        LinearLayout dtcStatus_ll;
        LinearLayout ftcStatus_ll;

        LinearLayout download_btn;

        LinearLayout likesCount_btn;
        LinearLayout dislikesCount_btn;

        FoundedFileViewHolder(View view) {
            super(view);
            moreMenu = (LinearLayout) view.findViewById(R.id.moreMenu);

            dtcStatus_ll = (LinearLayout) view.findViewById(R.id.dtcStatus_ll);
            ftcStatus_ll = (LinearLayout) view.findViewById(R.id.ftcStatus_ll);
            download_btn = (LinearLayout) view.findViewById(R.id.download_btn);

            likesCount_btn = (LinearLayout) view.findViewById(R.id.likesCount_btn);
            dislikesCount_btn = (LinearLayout) view.findViewById(R.id.dislikesCount_btn);

            fileName_txt = (TextView) view.findViewById(R.id.fileName_txt);
            fileDesc_txt = (TextView) view.findViewById(R.id.fileDesc_txt);
            fileSize_txt = (TextView) view.findViewById(R.id.fileSize_txt);

            likesCount_txt = (TextView) view.findViewById(R.id.likesCount_txt);
            dislikesCount_txt = (TextView) view.findViewById(R.id.dislikesCount_txt);
        }
    }

    public FoundedFilesAdapterRecycler(Context context, ArrayList<FoundedFile> values, String searchVal, int searchType) {
        this.context = context;
        this.searchValue = searchVal;
        this.searchType = searchType;

        this.itemsWatched = 0;

        this.values = values;
    }

    @Override
    public FoundedFileViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result_list, parent, false);

        FoundedFileViewHolder holder = new FoundedFileViewHolder(v);
        return holder;
    }

    /**
     * True from sending "createNewDownload" until its answer arrives. While it is set, pressing
     * download on any row only shows a wait message.
     */
    private boolean waitingServerAnswer = false;
    /** Set while a page request is on its way, so binding the last row again asks for no other. */
    private boolean waitingMoreData = false;
    // Заменяет контент отдельного вью
    @Override
    public void onBindViewHolder(final FoundedFileViewHolder holder, final int position) {

        // Every field of the row comes from values.get(position); the list must already hold the
        // item at this position.
        holder.fileName_txt.setText(values.get(position).getFilename());
        holder.fileDesc_txt.setText(values.get(position).getDesc());

        holder.fileSize_txt.setText(values.get(position).getFileSize_Mb()+" Mb ["+values.get(position).getFileSize_Gb()+" Gb]");

        holder.likesCount_txt.setText(values.get(position).getLikesCount());
        holder.dislikesCount_txt.setText(values.get(position).getDislikesCount());

        // The first status strip is green only when isOnline() returns 1 and red for any other
        // value.
        if (values.get(position).isOnline() == 1) {
            holder.dtcStatus_ll.setBackgroundColor(Color.parseColor("#00BFA5"));
        }
        else {
            holder.dtcStatus_ll.setBackgroundColor(Color.parseColor("#D50000"));
        }

        // The second strip follows the boolean isFTCOnline() with the same two colors.
        if (values.get(position).isFTCOnline()) {
            holder.ftcStatus_ll.setBackgroundColor(Color.parseColor("#00BFA5"));
        }
        else {
            holder.ftcStatus_ll.setBackgroundColor(Color.parseColor("#D50000"));
        }


        // Нажатие на кнопку скачать:
        holder.download_btn.setOnClickListener(new View.OnClickListener() {
            // A new listener replaces the one left from the row this holder showed before. It
            // reads the item through getAdapterPosition at click time, not through the bound
            // position.
            @Override public void onClick(View view) {

                if (ThisApp.getGlobals().userIsLogged) {

                    // Проверка нужных директорий и их создание
                    String downloadsDirPath;
                    // The folder sits directly under external storage. mkdir creates only this
                    // last level.
                    downloadsDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MegaSHARE_downloads";
                    File downloadsDir = new File(downloadsDirPath);
                    if (!(downloadsDir.exists())) {
                        downloadsDir.mkdir();

                        // The file manager's own directory setup runs in the background, and only
                        // when the folder was missing.
                        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                            @Override
                            public void doOnBackground() {
                                ThisApp.getFileManager().createDownloadsDirOnSDCard();
                            }
                        });

                    }

                    // Если такая закачка уже добавлена - ругнуться - уже существует.
                    boolean downloadExists;
                    // A download already recorded locally for this file id stops the flow with a
                    // toast.
                    downloadExists = ThisApp.getDBhelper().isDownloadExistByFileID( values.get(holder.getAdapterPosition()).getFile_id()
                    );

                    // The checks run in a fixed order: duplicate download, then the minimum shared
                    // amount, then an open file channel, then no request already pending. Only the
                    // first failing check shows its message.
                    if (downloadExists) {
                        ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.alreadyExists)    );
                    }
                    else

                    // Проверить, было ли роздано необходимое минимальное количество данных за всё время.
                    if ( !ThisApp.getDBhelper().minimumWasShared() )
                    {
                        ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.minimum2gb)      );
                    }
                    else
                    {
                        // The request goes over the file channel, so that channel must be open.
                        if (ThisApp.isFTCOpened()) {


                            // The item is read before sending, so the answer fills the download
                            // from the file that was pressed.
                            if (!waitingServerAnswer) {
                                // The answer fills the download from this file, even when the
                                // holder shows another row by then.
                                final FoundedFile foundedFile = values.get(holder.getAdapterPosition());
                                // The server gets both the file id and the uploader's device id of
                                // the found file.
                                SimpleCommand command = new SimpleCommand();
                                command.command = "createNewDownload";
                                command.params.put("file_id", foundedFile.getFile_id());
                                command.params.put("targetDbDevice_id", foundedFile.getDevice_id());


                                Gson gson = new Gson();
                                String jsonStr = gson.toJson(command, SimpleCommand.class);

                                // Set before sending, so a second press before the answer is
                                // refused.
                                waitingServerAnswer = true;
                                ThisApp.sendFTCCommand("createNewDownload", jsonStr, new FileTransferWSConnector.OnServerResponseListener() {
                                    @Override
                                    public void OnResult(String Status, String StatusCode, String Message, String cmd, JsonElement data) {

                                        // Cleared first thing in any answer, OK or not, so the
                                        // button works again.
                                        waitingServerAnswer = false;

                                        ThisApp.getLogHelper().logInfo("FoundedFilesAdapter", "Ответ на создание закачки: " + Status+" | "+Message);
                                        // Any status other than "OK" shows the server's Message as
                                        // it stands.
                                        if (Status.equals("OK")) {

                                            // 0 means the download may be created; any other
                                            // number shows the premium message.
                                            int needPremium = data.getAsJsonObject().getAsJsonPrimitive("needPremium").getAsInt();

                                            if (needPremium == 0) {
                                                // Закачка была успешно создана и зарегистрирована на сервере..

                                                DownloadInfo downloadInfo = new DownloadInfo();

                                                // download_id and file_id come from the server
                                                // answer. The uploader id is the found file's string
                                                // device id parsed with Integer.parseInt, which
                                                // throws on non-numeric text.
                                                downloadInfo.setDownload_id(data.getAsJsonObject().getAsJsonPrimitive("download_id").getAsInt());
                                                downloadInfo.setUploaderDevice_id(Integer.parseInt(foundedFile.getDevice_id()));
                                                downloadInfo.setFile_id(data.getAsJsonObject().getAsJsonPrimitive("file_id").getAsInt());
                                                downloadInfo.setFilename(foundedFile.getFilename());

                                                // Any directory part of the file name is dropped.
                                                // For example, "docs/a.zip" is saved as downloadsDir
                                                // + "/a.zip", where downloadsDir is the globals
                                                // value, not the folder created above.
                                                downloadInfo.setFilenameWithPath(ThisApp.getGlobals().downloadsDir + "/" + new File(foundedFile.getFilename()).getName());
                                                downloadInfo.setMd5HashOfFile(foundedFile.getMd5HashOfFile());
                                                downloadInfo.setBlocksCount(foundedFile.getFileBlocksCount());

                                                downloadInfo.setMegalink(foundedFile.getMegalink());


                                                // The server decides whether the download starts now
                                                // or is only registered with the download manager.
                                                boolean canStartDownload = data.getAsJsonObject().getAsJsonPrimitive("canStartDownload").getAsBoolean();

                                                if (canStartDownload) {
                                                    ThisApp.getDownloadManager().createNewDownloadAndStart(downloadInfo);
                                                }
                                                else
                                                {
                                                    ThisApp.getDownloadManager().createNewDownload(downloadInfo);
                                                }

                                                // Shown after either branch, since in both the
                                                // download now exists.
                                                ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.downloading)      );
                                            }
                                            else {
                                                // Возможность закачать: нет. Значение "needPremium" != 0 полученное от сервера
                                                ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.needPremium)      );
                                            }

                                        }
                                        else {
                                            // Cant create download
                                            ThisApp.getHelpFuncs().showLongToastInMainThread(      Message      );
                                        }

                                    }
                                });

                            }
                            else {
                                // A createNewDownload answer is still pending.
                                ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.pleaseWait_responseFromTheServer)      );
                            }

                        }
                        else {
                            // The file channel is not open, so nothing was sent.
                            ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_checkConnection)      );
                        }
                    }


                }
                else {
                    // Without a logged-in user none of the checks run.
                    ThisApp.getHelpFuncs().showLongToastInMainThread(      ThisApp.getAppContext().getResources().getString(R.string.notLogged)      );
                }

            }
        });


        // The menu is built for the adapter position at click time, after a short vibration.
        holder.moreMenu.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                ThisApp.getHelpFuncs().fastVibrate(context);
                FoundedFilesAdapterRecycler.this.showPopupMenu(view, holder.getAdapterPosition());
            }
        });


        // Reaching the last row starts the next page. noMoreItems stops this after a short page,
        // and waitingMoreData inside getMoreData stops repeats while a page is pending.
        if ( position == values.size()-1  &&  noMoreItems == false ) {
            // Загрузка следующей части данных
            getMoreData();
        }
    }

    @Override
    public int getItemCount() {
        // Grows as pages are appended.
        return values.size();
    }



    // Нажатие на кнопку три точки:
    private void showPopupMenu(View view, final int position) {
        // The popup is anchored to the pressed three-dots view.
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_search_list, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each of the four items copies or shares a single text of the row: the MD5 hash
                // or the megalink.
                switch (item.getItemId()) {
                    case R.id.copyMD5: {
                        ThisApp.getHelpFuncs().copyTextToClipboard(context, values.get(position).getMd5HashOfFile() );
                    } break;
                    case R.id.shareMD5: {
                        ThisApp.getHelpFuncs().shareText(context, values.get(position).getMd5HashOfFile() );
                    } break;
                    case R.id.copyMegalink: {
                        ThisApp.getHelpFuncs().copyTextToClipboard(context, values.get(position).getMegalink() );
                    } break;
                    case R.id.shareMegalink: {
                        ThisApp.getHelpFuncs().shareText(context, values.get(position).getMegalink() );
                    } break;
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // run.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Public, so callers may start the first page themselves; the guard below makes repeated calls
     * harmless.
     */
    public void getMoreData() {

        // Nothing is asked while a page is on its way or the data channel is closed, so the
        // offset grows only with a request that goes out.
        if (waitingMoreData || !ThisApp.isDTCOpened()) return;
        // Set before the offset changes, so that the flag and the offset always move together.
        waitingMoreData = true;
        // Сервер отдаёт результаты порциями по 30
        itemsWatched += 30;


        // The helper supplies the command envelope for "searchFiles"; the three search parameters
        // are added to its params map.
        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("searchFiles");


        simpleCommand.params.put("searchType", searchType);
        simpleCommand.params.put("searchValue", searchValue);
        // With the offset already raised, the server sees the count of items this request covers,
        // for example 30 for the first page.
        simpleCommand.params.put("watchedItems", itemsWatched);


        // The same Gson instance is captured by the listener and reused to parse the answer.
        Gson gson = new Gson();
        String queryString = gson.toJson(simpleCommand);

        if (ThisApp.isDTCOpened()) {
            ThisApp.sendDTCCommand("searchFiles", queryString, new DataTransferWSConnector.OnServerResponseListener() {
                @Override
                public void OnResult(String Status, String StatusCode, String Message, String cmd, JsonElement data) {

                    // A TypeToken keeps the generic element type, so Gson builds FoundedFile
                    // objects rather than maps.
                    Type founedFileListType = new TypeToken<ArrayList<FoundedFile>>() {}.getType();
                    // An answer other than OK, or one without data, counts as an empty page.
                    ArrayList<FoundedFile> parsedFiles = Status.equals("OK") ? gson.fromJson(data, founedFileListType) : null;
                    final ArrayList<FoundedFile> foundedFiles = parsedFiles != null ? parsedFiles : new ArrayList<FoundedFile>();

                    // A page of fewer than 30 items is the last one. For example, 12 results set
                    // noMoreItems, and so does a failed or empty answer, which counts as 0.
                    if (foundedFiles.size() < 30){
                        noMoreItems = true;
                    }

                    // The response listener may run off the main thread. The list that the
                    // RecyclerView reads changes on the UI thread, right before the notification.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            // The append, the flag reset and the notification happen in this order
                            // on the UI thread. Rebinding may reach the new last row and request
                            // the next page.
                            values.addAll(foundedFiles);
                            waitingMoreData = false;
                            // A full refresh rebinds every visible row, which also reattaches
                            // their click listeners.
                            notifyDataSetChanged();
                        }
                    });


                }
            });
        }

    }

}
