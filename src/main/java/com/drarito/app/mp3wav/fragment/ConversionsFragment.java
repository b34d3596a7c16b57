/*
 * Lists the stored media rows from MediaDB in a RecyclerView and rebuilds the list each time the
 * fragment resumes. The rows pass through Utility.reverseMedia before ConversionsAdapter receives
 * them. When the shared ConversionPosition holds a media id other than -1, the list scrolls near
 * that row once and the value is set back to -1.
 */
package com.drarito.app.mp3wav.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.adapter.ConversionsAdapter;
import com.drarito.app.mp3wav.cache.ConversionPosition;
import com.drarito.app.mp3wav.db.MediaDB;
import com.drarito.app.mp3wav.model.Media;
import com.drarito.app.mp3wav.utility.FileManager;
import com.drarito.app.mp3wav.utility.Utility;

import java.util.ArrayList;

public class ConversionsFragment extends Fragment{

    View view;
    MediaDB db = null;
    ArrayList<Media> medias =  null;
    private RecyclerView rv = null;
    Typeface tf;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_conversions, container, false);
        FileManager.createDefaultFolder();
        db = new MediaDB(getActivity());

        tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/font.ttf");
        rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setHasFixedSize(true);

        return view;
    }

    public void reloadItems()
    {
        // Reads the table again on every reload, so rows inserted elsewhere appear on the next
        // resume or refresh.
        this.medias = db.getMedias();
        ArrayList<Media> media_items = Utility.reverseMedia(medias);
        rv.setAdapter(new ConversionsAdapter(this, media_items));

        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        if (media_items.size() >= 1) {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
        }

        //for auto scroll to item onresume
        if (ConversionPosition.instance().position != -1)
        {
            // If no row has the stored id, position_on_the_list stays 0.
            int position_on_the_list = 0;
            for (int i = 0; i < media_items.size(); i++)
            {
                // The stored value is compared with MEDIA_ID, so it holds a media id, not a list
                // index.
                if (media_items.get(i).MEDIA_ID == ConversionPosition.instance().position)
                {
                    position_on_the_list = i;
                    break;
                }
            }
            //scroll to the latest position of file
            rv.getLayoutManager().scrollToPosition(position_on_the_list - 1);
            // The target is cleared so the scroll happens on only one reload.
            ConversionPosition.instance().position = -1;
        }

    }

    public void refresh()
    {
        this.reloadItems();
    }

    public void onResume()
    {
        super.onResume();
        this.reloadItems();
    }
}
