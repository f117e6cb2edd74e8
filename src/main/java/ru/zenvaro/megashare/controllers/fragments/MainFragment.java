/*
 * Builds the main screen: a banner image, a button that opens the Search activity, and a label
 * with the total size of shared data. getSharedDataSize asks the server for the byte count through
 * IonHelper and writes it to the label in gigabytes or terabytes. It runs from onCreateView and
 * again from onResume, so the figure is refreshed whenever the fragment returns to the foreground.
 */
package ru.zenvaro.megashare.controllers.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.controllers.activities.Search;
import ru.zenvaro.megashare.managers.IonHelper;

public class MainFragment extends Fragment {

    TextView totalSize_txt;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_main, null);

        LinearLayout findFiles_btn = (LinearLayout)fragmentView.findViewById(R.id.findFiles_btn);
        totalSize_txt = (TextView)fragmentView.findViewById(R.id.totalSize_txt);
        ImageView banner_1 = (ImageView)fragmentView.findViewById(R.id.banner_1);

        // Picasso scales the bundled banner to the view's size and crops it from the center.
        Picasso.with(getContext()).load(R.drawable.coming_soon_banner_1).centerCrop().fit().into(banner_1);

        findFiles_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), Search.class);
                startActivity(intent);
            }
        });

        getSharedDataSize();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display this repeats the request already made in onCreateView.
        getSharedDataSize();
    }

    void getSharedDataSize(){
        HashMap<String, Object> params = new HashMap<>();
        params.put("command", "getTotalSharedSize");
        new IonHelper(getContext()).sendRequest(params, new IonHelper.OnRequestListener() { @Override
            public void onSuccess(JsonObject result) {
            // The server's totalSizeBytes field is read as a long byte count.
            long totalSizeBytes = result.getAsJsonPrimitive("totalSizeBytes").getAsLong();
            float totalSize = ThisApp.getFileManager().getFileSizeInGbytes(totalSizeBytes);
            // Gigabyte values above 1024 are recomputed in terabytes: 1500 Gb switches to Tb,
            // while 800 stays in Gb. Both are formatted by show2zeroForFloat.
            if(totalSize > 1024){ totalSize = ThisApp.getFileManager().getFileSizeInTbytes(totalSizeBytes);
                totalSize_txt.setText(ThisApp.getHelpFuncs().show2zeroForFloat(totalSize) + " Tb");
            } else{
                totalSize_txt.setText(ThisApp.getHelpFuncs().show2zeroForFloat(totalSize) + " Gb");
            }
        }

        @Override
        public void onError(@Nullable Exception e, String errorMsg) {
        }
    });}

}
