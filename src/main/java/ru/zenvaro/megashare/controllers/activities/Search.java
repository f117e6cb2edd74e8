/*
 * Lets the user search shared files by one of four fields and shows the results in a vertical
 * list. onCreate wires four check boxes that act as a single choice and store the chosen mode in
 * searchType, then runs an empty search so the list starts filled. Submitting a query hides the
 * keyboard and calls searchFiles. When the user is logged in, searchFiles sends the query over the
 * data-transfer socket; otherwise it asks the HTTP helper for example results. Either reply is
 * parsed into a list of FoundedFile and replaces the list's adapter on the main thread.
 */
package ru.zenvaro.megashare.controllers.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.SearchView;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.adapters.FoundedFilesAdapterRecycler;
import ru.zenvaro.megashare.managers.DataTransferWSConnector;
import ru.zenvaro.megashare.managers.IonHelper;
import ru.zenvaro.megashare.models.input.FoundedFile;
import ru.zenvaro.megashare.models.output.SimpleCommand;

public class Search extends AppCompatActivity {

    /**
     * Holds the activity itself so listeners and server callbacks can pass it on as a Context.
     */
    Context thisActivityContext;

    RecyclerView listView;
    SearchView searchView;

    FoundedFilesAdapterRecycler filesAdapter;

    /**
     * Search mode sent as the searchType parameter: 0 by name, 1 by description, 2 by megalink, 3
     * by MD5, each set by the matching check box's click handler.
     */
    int searchType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        thisActivityContext = this;

        // Action bar setup is wrapped so that any exception there is only printed and the rest of
        // onCreate still runs.
        try{
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = ResourcesCompat.getDrawable(thisActivityContext.getResources(),R.drawable.back_arrow, null);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }catch (Exception ex){ ex.printStackTrace(); }


        listView = (RecyclerView)findViewById(R.id.listView);
        // The list needs a layout manager before an adapter can show rows; this one stacks them
        // vertically from the top.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(thisActivityContext, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);

        searchView = (SearchView)findViewById(R.id.searchView);
        final CheckBox byName_check = (CheckBox)findViewById(R.id.byName_check);
        final CheckBox byDesc_check = (CheckBox)findViewById(R.id.byDesc_check);
        final CheckBox byMegalink_check = (CheckBox)findViewById(R.id.byMegalink_check);
        final CheckBox byMd5_check = (CheckBox)findViewById(R.id.byMd5_check);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // The focused view supplies the window token needed to hide the soft keyboard;
                // with nothing focused the keyboard is left alone.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

                // The query is read from the SearchView, not from s, and a logged-out user only
                // gets a toast.
                if(ThisApp.getGlobals().userIsLogged)
                    searchFiles(searchView.getQuery().toString());
                else ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.notLogged));
                // Returning false leaves the submit event to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        byName_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each box unchecks the other three, so after any click exactly one box is checked
                // and searchType matches it.
                byName_check.setChecked(true);
                byDesc_check.setChecked(false);
                byMegalink_check.setChecked(false);
                byMd5_check.setChecked(false);

                searchType = 0;
            }
        });
        byDesc_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byName_check.setChecked(false);
                byDesc_check.setChecked(true);
                byMegalink_check.setChecked(false);
                byMd5_check.setChecked(false);

                searchType = 1;
            }
        });
        byMegalink_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byName_check.setChecked(false);
                byDesc_check.setChecked(false);
                byMegalink_check.setChecked(true);
                byMd5_check.setChecked(false);

                searchType = 2;
            }
        });
        byMd5_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byName_check.setChecked(false);
                byDesc_check.setChecked(false);
                byMegalink_check.setChecked(false);
                byMd5_check.setChecked(true);

                searchType = 3;
            }
        });

        // Initial fill with an empty query; when the user is not logged in this shows the example
        // results instead.
        searchFiles("");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem mainMenuItem) {
        boolean result;
        switch (mainMenuItem.getItemId()) {
            // The home (up) arrow behaves like the back button.
            case android.R.id.home:
                Search.this.onBackPressed();
                result = true;
                break;
            default: result = super.onOptionsItemSelected(mainMenuItem);
        }
        return result;
    }



    private void searchFiles(String searchValue){
        // Command parameters: the mode from searchType, the raw query text, and watchedItems fixed
        // at 0 here.
        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("searchFiles");
        simpleCommand.params.put("searchType", searchType);
        simpleCommand.params.put("searchValue", searchValue);
        simpleCommand.params.put("watchedItems", 0);

        final Gson gson = new Gson();
        // The command is serialized to JSON once and sent as the socket payload.
        final String queryString = gson.toJson(simpleCommand);

        if(ThisApp.getGlobals().userIsLogged){
            // Without an open data-transfer connection nothing is sent and a connection-error
            // toast is shown.
            if(ThisApp.isDTCOpened())
                ThisApp.sendDTCCommand("searchFiles", queryString, new DataTransferWSConnector.OnServerResponseListener() {
                    @Override
                    public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                        // Data is parsed as a JSON array of FoundedFile; searchType is read from
                        // the field when the reply arrives, so the adapter gets whichever box is
                        // checked at that moment.
                        final ArrayList<FoundedFile> foundedFiles = gson.fromJson(Data, new TypeToken<ArrayList<FoundedFile>>(){}.getType());
                        filesAdapter = new FoundedFilesAdapterRecycler(thisActivityContext, foundedFiles, searchValue, searchType);
                        // Fewer than 30 results marks the list as complete: 12 hits set
                        // noMoreItems, while exactly 30 leave it false.
                        if(foundedFiles.size() < 30){
                            filesAdapter.noMoreItems = true;
                        }

                        // The reply callback may run off the main thread, so attaching the adapter
                        // is posted to the UI thread.
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                listView.setAdapter(filesAdapter);
                            }
                        });
                    }
                });
            else ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_checkConnection));
        } else{
            // Logged-out path: the request carries only the command name, so the query text does
            // not reach the server here.
            HashMap<String, Object> params = new HashMap<>();
            params.put("command", "showSearchFilesForExample");
            new IonHelper(thisActivityContext).sendRequest(params, new IonHelper.OnRequestListener() {
                @Override
                public void onSuccess(JsonObject result) {
                    // Example results arrive under the resultArray key of the response object.
                    final ArrayList<FoundedFile> foundedFiles = gson.fromJson(result.getAsJsonArray("resultArray"), new TypeToken<ArrayList<FoundedFile>>(){}.getType());
                    filesAdapter = new FoundedFilesAdapterRecycler(thisActivityContext, foundedFiles, searchValue, searchType);
                    if(foundedFiles.size() < 30){
                        filesAdapter.noMoreItems = true;
                    }

                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                        @Override
                        public void doInUIThread() {
                            listView.setAdapter(filesAdapter);

                            // This path also replaces the list's layout manager with a new
                            // vertical one.
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(thisActivityContext, LinearLayoutManager.VERTICAL, false);
                            listView.setLayoutManager(mLayoutManager);
                        }
                    });
                }

                @Override
                public void onError(@Nullable Exception e, String errorMsg) {

                }
            });
        }
    }
}
