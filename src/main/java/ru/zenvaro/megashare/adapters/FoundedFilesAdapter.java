/*
 * Lists search results in an ArrayAdapter, lets the user start a download of any result, and
 * fetches further pages as the last row is shown. getView builds each row from the values list and
 * attaches a download button. The button sends createNewDownload over the file channel; on an OK
 * answer with no premium requirement, it builds a DownloadInfo and hands it to the download
 * manager. When the last row is drawn and noMoreItems is unset, getMoreData sends searchFiles over
 * the data channel with the search type, value and a running offset, then appends the returned
 * page on the main thread.
 */
package ru.zenvaro.megashare.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.managers.DataTransferWSConnector;
import ru.zenvaro.megashare.managers.FileTransferWSConnector;
import ru.zenvaro.megashare.models.input.FoundedFile;
import ru.zenvaro.megashare.models.local.DownloadInfo;
import ru.zenvaro.megashare.models.output.SimpleCommand;

/**
 * getCount, getItemId and getItem read values directly, and the super constructor gets no objects,
 * so the ArrayAdapter's own item storage is not used.
 */
@Deprecated
public class FoundedFilesAdapter  extends ArrayAdapter{
    /**
     * Set once a page of fewer than 30 results arrives and not cleared in this class, so paging
     * stops for the rest of the adapter's life.
     */
    public Boolean noMoreItems = false;
    /**
     * Offset sent as watchedItems. It starts at 0 and grows by 30 before each page request, so the
     * first request sends 30 and the next sends 60.
     */
    public int itemsWatched;
    /**
     * The search value and type are fixed at construction and sent unchanged with every page
     * request.
     */
    String searchValue = "";
    int searchType = 0;
    public ArrayList<FoundedFile> values;
    private Context context;

    /**
     * Set when createNewDownload is sent and cleared when its answer arrives; while it is set,
     * further download taps only show a please-wait toast.
     */
    private boolean waitingServerAnswer = false;
    /** Set while a page request is on its way, so showing the last row again asks for no other. */
    private boolean waitingMoreData = false;

    public FoundedFilesAdapter(Context context, ArrayList<FoundedFile> values, String searchValue, int searchType) {
        super(context, R.layout.item_search_result_list);
        this.context = context;
        this.searchValue = searchValue;
        this.searchType = searchType;
        itemsWatched=  0;
        this.values = values;
    }

    public int getCount() {
        return values.size();
    }
    /**
     * A row's id is just its position.
     */
    public long getItemId(int position) {
        return position;
    }
    public Object getItem(int position) {
        return values.get(position);
    }

    /**
     * Inflates a new row on every call without reusing convertView, and reads each field from
     * values at position; the download listener keeps that same position.
     */
    public @NonNull View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_search_result_list, null, false);
        TextView fileName_txt=(TextView) rowView.findViewById(R.id.fileName_txt);
        TextView fileDesc_txt=(TextView) rowView.findViewById(R.id.fileDesc_txt);
        TextView likesCount_txt=(TextView) rowView.findViewById(R.id.likesCount_txt);
        TextView dislikesCount_txt=(TextView) rowView.findViewById(R.id.dislikesCount_txt);
        LinearLayout download_btn=(LinearLayout) rowView.findViewById(R.id.download_btn);
        LinearLayout likesCount_btn=(LinearLayout) rowView.findViewById(R.id.likesCount_btn);
        LinearLayout dislikesCount_btn=(LinearLayout) rowView.findViewById(R.id.dislikesCount_btn);
        LinearLayout moreMenu = (LinearLayout) rowView.findViewById(R.id.moreMenu);
        fileName_txt.setText(values.get(position).getFilename());
        fileDesc_txt.setText(values.get(position).getDesc());
        likesCount_txt.setText(values.get(position).getLikesCount());
        dislikesCount_txt.setText(values.get(position).getDislikesCount());
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: logged in, no local download for this file id,
                // file channel open (the request goes over it), no request pending. Each failed
                // check shows its own toast and sends nothing.
                if(ThisApp.getGlobals().userIsLogged) {
                    if (!ThisApp.getDBhelper().isDownloadExistByFileID(values.get(position).getFile_id())) {
                        if (ThisApp.isFTCOpened()) {
                            if(!waitingServerAnswer) {
                                SimpleCommand command = new SimpleCommand();
                                command.command = "createNewDownload";
                                command.params.put("file_id", values.get(position).getFile_id());
                                command.params.put("targetDbDevice_id", values.get(position).getDevice_id());
                                Gson gson = new Gson();
                                String queryString = gson.toJson(command, SimpleCommand.class);
                                // Set before sending, so a second tap made while the answer is
                                // still pending is turned away.
                                waitingServerAnswer = true;
                                ThisApp.sendFTCCommand(command.command, queryString, new FileTransferWSConnector.OnServerResponseListener() {
                                    @Override
                                    public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                                        // Cleared first, so whichever branch follows, the next tap
                                        // can send a new request.
                                        waitingServerAnswer = false;
                                        ThisApp.getLogHelper().logInfo("FoundedFilesAdapter", "Ответ на создание закачки: " + Status + " | " + Message);
                                        if (Status.equals("OK")) {
                                            // needPremium equal to 0 lets the download be created;
                                            // any other value only shows the premium toast.
                                            if (Data.getAsJsonObject().getAsJsonPrimitive("needPremium").getAsInt() == 0) {
                                                DownloadInfo downloadInfo = new DownloadInfo();
                                                // The download and file ids come from the server's
                                                // answer; the device id, name, hash, block count and
                                                // megalink come from the search result.
                                                downloadInfo.setDownload_id(Data.getAsJsonObject().getAsJsonPrimitive("download_id").getAsInt());
                                                // The result's device id is held as a string and
                                                // parsed to an int here.
                                                downloadInfo.setUploaderDevice_id(Integer.parseInt(values.get(position).getDevice_id()));
                                                downloadInfo.setFile_id(Data.getAsJsonObject().getAsJsonPrimitive("file_id").getAsInt());
                                                downloadInfo.setFilename(values.get(position).getFilename());
                                                // baseFileName keeps only the last path part of the
                                                // name, so the file goes straight into downloadsDir:
                                                // a/b/c.txt becomes downloadsDir/c.txt.
                                                downloadInfo.setFilenameWithPath(ThisApp.getGlobals().downloadsDir + "/" + baseFileName(values.get(position).getFilename()));
                                                downloadInfo.setMd5HashOfFile(values.get(position).getMd5HashOfFile());
                                                downloadInfo.setBlocksCount(values.get(position).getFileBlocksCount());
                                                downloadInfo.setMegalink(values.get(position).getMegalink());
                                                // canStartDownload picks between creating the
                                                // download and starting it at once, or only creating
                                                // it.
                                                if (Data.getAsJsonObject().getAsJsonPrimitive("canStartDownload").getAsBoolean()) {
                                                    ThisApp.getDownloadManager().createNewDownloadAndStart(downloadInfo);
                                                } else {
                                                    ThisApp.getDownloadManager().createNewDownload(downloadInfo);
                                                }
                                                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.downloading));
                                            }else{
                                                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.needPremium));
                                            }
                                        } else {
                                            // When the answer is not OK, the server's own message
                                            // is shown as the toast.
                                            ThisApp.getHelpFuncs().showLongToastInMainThread(Message);
                                        }
                                    }
                                });
                            }else{
                                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.pleaseWait_responseFromTheServer));
                            }
                        } else {
                            ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_checkConnection));
                        }
                    }else{
                        ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.alreadyExists));
                    }
                }else{
                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.notLogged));
                }
            }
        });
        // Drawing the last row asks for the next page unless the end has been reached; getMoreData
        // itself turns away repeat calls while a page is pending.
        if(position == values.size()-1 && !noMoreItems){
            getMoreData();
        }
        return rowView;
    }

    private static String baseFileName(String filename) {
        // Takes the last name part of the path through File.getName: a/b/c.txt gives c.txt.
        return new File(filename).getName();
    }

    public void getMoreData(){
        // Nothing is asked while a page is on its way or the data channel is closed, so the offset
        // grows only with a request that goes out.
        if (waitingMoreData || !ThisApp.isDTCOpened()) return;
        // Stays set until the answer's main-thread job runs, so the repeated getView calls for the
        // last row send only one request.
        waitingMoreData = true;
        itemsWatched+=30;
        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("searchFiles");
        simpleCommand.params.put("searchType", searchType);
        simpleCommand.params.put("searchValue", searchValue);
        simpleCommand.params.put("watchedItems", itemsWatched);
        final Gson gson = new Gson();
        // gson is final so that the response listener can reuse it to parse the page.
        String queryString = gson.toJson(simpleCommand);
        if(ThisApp.isDTCOpened()){
            ThisApp.sendDTCCommand("searchFiles", queryString, new DataTransferWSConnector.OnServerResponseListener() {
                @Override
                public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                    //Разбираем json
                    // An answer other than OK, or one without data, counts as an empty page.
                    ArrayList<FoundedFile> parsedFiles = Status.equals("OK") ? gson.<ArrayList<FoundedFile>>fromJson(Data, new TypeToken<ArrayList<FoundedFile>>(){}.getType()) : null;
                    final ArrayList<FoundedFile> foundedFiles = parsedFiles != null ? parsedFiles : new ArrayList<FoundedFile>();
                    // Results are appended on the main thread, right before the list is refreshed.
                    // A short page marks the end of the results. For example, 30 more items keep
                    // paging going, while 12 stop it.
                    if(foundedFiles.size() < 30){
                        noMoreItems = true;
                    }
                    // Appending, clearing waitingMoreData and refreshing all run together on the
                    // main thread, so the next getView for the new last row can request the page
                    // after it.
                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            values.addAll(foundedFiles);
                            waitingMoreData = false;
                            FoundedFilesAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }
}
