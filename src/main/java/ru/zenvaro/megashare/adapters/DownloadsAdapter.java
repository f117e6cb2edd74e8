/*
 * Shows the locally stored downloads as RecyclerView rows with file name, completion percent and a
 * coloured status, and lets the user open a finished file or act on it through a popup menu.
 * onCreateViewHolder inflates a row, and DownloadViewHolder looks up its views once.
 * onBindViewHolder then fills them from the shared values list and wires two click listeners. A
 * row click hands the file to openFile, which picks a MIME type from the path and starts a viewing
 * activity. The menu button calls showPopupMenu, whose remove action asks the file channel to
 * remove the download, then deletes the database record and the list entry.
 */
package ru.zenvaro.megashare.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.managers.FileTransferWSConnector;
import ru.zenvaro.megashare.models.local.DownloadInfo;
import ru.zenvaro.megashare.models.output.SimpleCommand;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {
    /**
     * Public and held by reference, so the caller's list and this adapter's list are one object;
     * the removal in the popup menu changes it for both, and getItemCount follows its size.
     */
    public ArrayList<DownloadInfo> values;
    /**
     * Used for string resources, vibration, the clipboard and share helpers, the popup menu, and
     * starting the viewing activity.
     */
    private Context context;

    public DownloadsAdapter(Context context, ArrayList<DownloadInfo> values) {
        super();
        this.context = context;
        this.values = values;
    }


    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_downloads_list, parent, false);
        return new DownloadViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DownloadViewHolder holder, int position) {
        DownloadInfo downloadInfo = values.get(position);
        holder.fileName_txt.setText(downloadInfo.getFilename());
        // Blocks done times 100, divided by the block count in integer arithmetic, so the result
        // rounds down: 7 of 9 blocks gives 700 / 9 = 77%.
        int completePercent = (int)((downloadInfo.getDownloadedBlocks()*100) / downloadInfo.getBlocksCount());
        holder.percent_txt.setText(Integer.toString(completePercent) + "%");
        // The complete code picks the status text and colour: 1 is completed in blue, 0 is
        // downloading in green, 3 is an error in red; any other code leaves the status view's text
        // and colour as they were.
        if(downloadInfo.getComplete() == 1){
            holder.status_txt.setText(context.getResources().getString(R.string.completed));
            holder.status_txt.setTextColor(Color.BLUE);
        }else if(downloadInfo.getComplete() == 0){
            holder.status_txt.setText(context.getResources().getString(R.string.downloading));
            holder.status_txt.setTextColor(Color.parseColor("#2E7D32"));
        }else if(downloadInfo.getComplete() == 3){
            holder.status_txt.setText(context.getResources().getString(R.string.downloadError));
            holder.status_txt.setTextColor(Color.parseColor("#B71C1C"));
        }
        // Both listeners read getAdapterPosition when clicked rather than the bound position, so a
        // row moved by later list changes still acts on its current entry.
        holder.moreMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThisApp.getHelpFuncs().fastVibrate(context);
                showPopupMenu(view, holder.getAdapterPosition());
            }
        });
        holder.mainLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //открываем файл
                File file = new File(values.get(holder.getAdapterPosition()).getFilenameWithPath());
                // Opening needs both the file on disk and complete code 1; a missing file and an
                // unfinished download both show the file-not-found toast.
                if(file.exists()){
                    if(values.get(holder.getAdapterPosition()).getComplete() == 1){
                        try {
                            ThisApp.getHelpFuncs().fastVibrate(context);
                            ThisApp.getHelpFuncs().showShortToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.opening));
                            openFile(context, new File(values.get(holder.getAdapterPosition()).getFilenameWithPath()));
                        }catch (IOException ex){
                            ex.printStackTrace();
                            ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.errorTitle));
                        }
                    }else{
                        ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.fileNotFound));
                    }
                }else{
                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.fileNotFound));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Looks up the five row views once when the holder is created, so each bind only sets text,
     * colour and listeners.
     */
    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLL;
        LinearLayout moreMenu;
        TextView fileName_txt;
        TextView percent_txt;
        TextView status_txt;
        DownloadViewHolder(View view) {
            super(view);
            mainLL = (LinearLayout)view.findViewById(R.id.mainLL);
            moreMenu = (LinearLayout) view.findViewById(R.id.moreMenu);
            fileName_txt = (TextView) view.findViewById(R.id.fileName_txt);
            percent_txt = (TextView) view.findViewById(R.id.percent_txt);
            status_txt = (TextView) view.findViewById(R.id.status_txt);
        }
    }

    /**
     * position is the adapter position at the moment the menu button was tapped; each action below
     * reads values at that index when the item is chosen.
     */
    private void showPopupMenu(View view, final int position){
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_downloads_list, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // When the file channel is closed, choosing remove does nothing: no command is
                    // sent and nothing is removed.
                    case R.id.removeDownload:
                        //Удаляем закачку
                        if(ThisApp.isFTCOpened()) {
                            // The answer removes this download, wherever its row stands by then.
                            final DownloadInfo removed = values.get(position);
                            final SimpleCommand command = new SimpleCommand();
                            command.command = "removeDownload";
                            // The command carries only the download id, under the download_id key.
                            command.params.put("download_id", removed.getDownload_id());
                            Gson gson = new Gson();
                            String queryString = gson.toJson(command, SimpleCommand.class);
                            ThisApp.sendFTCCommand(command.command, queryString, new FileTransferWSConnector.OnServerResponseListener() {
                                @Override
                                public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                                    //Удаляем информацию из БД
                                    ThisApp.getDBhelper().removeDownloadFromDB(Integer.toString(removed.getDownload_id()));
                                    // The local entry is dropped whatever Status the server
                                    // returns. The response arrives through a listener, so the
                                    // list change and its refresh are posted to the main thread.
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            // remove(Object) drops the captured entry rather than
                                            // an index, so rows shifted since the tap are not hit;
                                            // if the entry is already gone, nothing is removed.
                                            values.remove(removed);
                                            DownloadsAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }
                        break;
                    // The copy and share cases pass the entry's MD5 hash or megalink text to the
                    // shared helpers, which put it on the clipboard or hand it to another app.
                    case R.id.copyMD5:
                        //Копируем MD5 в буфер обмена
                        ThisApp.getHelpFuncs().copyTextToClipboard(context, values.get(position).getMd5HashOfFile());
                        break;
                    case R.id.copyMegalink:
                        //Копируем мегассылку в буфер обмена
                        ThisApp.getHelpFuncs().copyTextToClipboard(context, values.get(position).getMegalink());
                        break;
                    case R.id.shareMD5:
                        //Отправляем другим приложением MD5
                        ThisApp.getHelpFuncs().shareText(context, values.get(position).getMd5HashOfFile());
                        break;
                    case R.id.shareMegalink:
                        //Отправляем другим приложением мегассылку
                        ThisApp.getHelpFuncs().shareText(context, values.get(position).getMegalink());
                        break;
                }
                // Returning false reports the item click as not consumed; the chosen action has
                // already run by then.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Takes the extension from a URL-style string and looks it up in the platform MIME table; the
     * result is null when the table knows no type for it.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Builds a file URI and a VIEW intent. The type comes from substring tests on the whole path,
     * taken in the order below, and the first match wins: report.pdf.txt contains .pdf, so it is
     * opened as a PDF, not as text.
     */
    public static void openFile(Context context, File url) throws IOException {
        // Create URI
        File file = url;
        Uri uri = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Check what kind of file you are trying to open, by comparing the url with extensions,
        // and set the intent (mime) type so Android knows what application to use to open the file
        if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (url.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if (url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if (url.toString().contains(".zip") || url.toString().contains(".rar")) {
            // ZIP or RAR archive
            intent.setDataAndType(uri, url.toString().contains(".zip") ? "application/zip" : "application/x-rar-compressed");
        } else if (url.toString().contains(".rtf")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf");
        } else if (url.toString().contains(".wav") || url.toString().contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav");
        } else if (url.toString().contains(".gif")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif");
        } else if (url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
            // JPG file
            intent.setDataAndType(uri, "image/jpeg");
        } else if (url.toString().contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else if (url.toString().contains(".3gp") || url.toString().contains(".mpg") || url.toString().contains(".mpeg") || url.toString().contains(".mpe") || url.toString().contains(".mp4") || url.toString().contains(".avi")) {
            // Video files
            intent.setDataAndType(uri, "video/*");
        } else {
            // Unknown extension: let the user choose an application
            intent.setDataAndType(uri, "*/*");
        }

        // NEW_TASK lets startActivity run from a context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
