package solitaire.H5Game;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fingerstudios.solitaire.classic.R;
import com.nostra13.universalimageloader.core.a.d;
import com.nostra13.universalimageloader.core.c.b_2;
import com.nostra13.universalimageloader.core.c_2;
import com.nostra13.universalimageloader.core.d_2;

import java.util.ArrayList;
import java.util.List;

import solitaire.NativeAPI;

/**
 * Binds SoftGameItemBean entries into game rows; both the row and its play button launch the
 * bean's link.
 */
public class SoftGameItemAdapter extends RecyclerView.a_2<RecyclerView.u> {

    /**
     * Starts empty so getItemCount is 0 before the first refresh.
     */
    private List<SoftGameItemBean> mSoftGameItemBeanList = new ArrayList<>();

    private c_2 displayImageOptions = new c_2.a_2()
            .a(true)
            .a((Drawable)null)
            .a(d.EXACTLY)
            .b(true)
            .a(new b_2(10))
            .a();

    /**
     * Shared click path: logs the request and click events, then calls loadAcb before the game
     * starts.
     */
    private void show() {
        NativeAPI.sharedInstance().logFirebaseEvent("H5_Intersitial_Request", null);
        NativeAPI.sharedInstance().logFirebaseEvent("H5_Play_Clicked", null);
        SoftGameAdHelper.loadAcb();
    }

    public int getItemCount() {
        // Throws if refreshDataList was given null, even though onBindViewHolder checks for null.
        return mSoftGameItemBeanList.size();
    }

    public void onBindViewHolder(RecyclerView.u viewHolder, int position) {

        if (mSoftGameItemBeanList != null && !mSoftGameItemBeanList.isEmpty()) {
            SoftGameItemViewHolder holder = (SoftGameItemViewHolder)viewHolder;

            SoftGameItemBean softGameItemBean = mSoftGameItemBeanList.get(position);
            // Clears the recycled row's previous thumbnail before the new image loads.
            holder.softGameThumbnail.setImageResource(android.R.color.transparent);
            d_2.a().a(softGameItemBean.getThumb(), new com.nostra13.universalimageloader.core.d.b_2(holder.softGameThumbnail), displayImageOptions);
            holder.softGameTitle.setText(softGameItemBean.getName());
            holder.softGameType.setText(softGameItemBean.getDescription());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    show();
                    // A null or empty link still logs the events, but GameStarterActivity then
                    // closes without opening a game.
                    GameStarterActivity.startGame(softGameItemBean.getLink());
                }
            });

            holder.softGamePlayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    show();
                    GameStarterActivity.startGame(softGameItemBean.getLink());
                }
            });
        }
    }

    public RecyclerView.u onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_list_game, parent, false);
        return new SoftGameItemViewHolder(view);
    }

    /**
     * Keeps the list passed in rather than a copy, so later changes to it show only after another
     * refresh.
     */
    public void refreshDataList(List<SoftGameItemBean> mSoftGameItemBeanList) {
        this.mSoftGameItemBeanList = mSoftGameItemBeanList;
        notifyDataSetChanged();
    }

    public static class SoftGameItemViewHolder extends RecyclerView.u {
        ImageView softGameThumbnail;
        TextView softGameTitle;
        TextView softGameType;
        TextView softGamePlayButton;

        SoftGameItemViewHolder(View view) {
            super(view);
            this.softGameThumbnail = view.findViewById(R.id.iv_game_img);
            this.softGameTitle = view.findViewById(R.id.tv_game_name);
            this.softGameType = view.findViewById(R.id.tv_game_describe);
            this.softGamePlayButton = view.findViewById(R.id.btn_game_play);
        }
    }
}
