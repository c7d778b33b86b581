package solitaire.H5Game;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tormerio.commons.config.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The list of H5 games the config names under "H5Games" (name, description, thumb, link); a
 * row's click starts its game.
 */
public class H5GameListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader takes one init per process; when it is already set up, that setup is
        // kept.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SoftGameItemDecoration(this, LinearLayout.VERTICAL));
        SoftGameItemAdapter adapter = new SoftGameItemAdapter();
        list.setAdapter(adapter);
        setContentView(list);
        // The adapter is attached before the data arrives, and an empty list simply shows no rows.
        adapter.refreshDataList(loadGames());
    }

    static List<SoftGameItemBean> loadGames() {
        List<SoftGameItemBean> games = new ArrayList<>();
        List<?> entries = ConfigStore.getList("H5Games");
        // Without an "H5Games" entry the list is empty.
        if (entries != null) {
            for (Object entry : entries) {
                // Each entry must be a map; a missing key gives null for that field.
                Map<?, ?> game = (Map<?, ?>) entry;
                games.add(new SoftGameItemBean((String) game.get("name"), (String) game.get("description"),
                        (String) game.get("thumb"), (String) game.get("link")));
            }
        }
        return games;
    }
}
