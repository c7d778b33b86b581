/*
 * Fills a RecyclerView list of H5 games from SoftGameItemBean entries. Each row shows a rounded
 * thumbnail, a name and a description. A tap on the row or on its play button logs two Firebase
 * events, calls SoftGameAdHelper.loadAcb and starts the game's link through GameStarterActivity.
 * refreshDataList replaces the whole list and redraws every row.
 */
package solitaire.H5Game;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fingerstudios.solitaire.classic.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import solitaire.NativeAPI;

public class SoftGameItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<SoftGameItemBean> mSoftGameItemBeanList = new ArrayList<>();

    /**
     * Thumbnails are cached in memory and on disk, scaled exactly to the view, drawn with 10-pixel
     * rounded corners and left blank while loading.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnLoading((Drawable)null)
            .imageScaleType(ImageScaleType.EXACTLY)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(10))
            .build();

    /**
     * Runs on every tap, before the game launches, so the request and click events are logged each
     * time.
     */
    private void show() {
        NativeAPI.sharedInstance().logFirebaseEvent("H5_Intersitial_Request", null);
        NativeAPI.sharedInstance().logFirebaseEvent("H5_Play_Clicked", null);
        SoftGameAdHelper.loadAcb();
    }

    public int getItemCount() {
        return mSoftGameItemBeanList.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        if (mSoftGameItemBeanList != null && !mSoftGameItemBeanList.isEmpty()) {
            SoftGameItemViewHolder holder = (SoftGameItemViewHolder)viewHolder;

            SoftGameItemBean softGameItemBean = mSoftGameItemBeanList.get(position);
            // Clears the recycled view's old thumbnail so the previous game's image does not show
            // while the new one loads.
            holder.softGameThumbnail.setImageResource(android.R.color.transparent);
            ImageLoader.getInstance().displayImage(softGameItemBean.getThumb(), new ImageViewAware(holder.softGameThumbnail), displayImageOptions);
            holder.softGameTitle.setText(softGameItemBean.getName());
            holder.softGameType.setText(softGameItemBean.getDescription());

            // The row and the play button share one action. The bean is captured at each bind, so
            // a recycled holder launches the game most recently bound to it.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    show();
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

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_list_game, parent, false);
        return new SoftGameItemViewHolder(view);
    }

    /**
     * The given list is stored as-is, not copied, so later changes by the caller show up here. It
     * must not be null, because getItemCount calls size on it.
     */
    public void refreshDataList(List<SoftGameItemBean> mSoftGameItemBeanList) {
        this.mSoftGameItemBeanList = mSoftGameItemBeanList;
        notifyDataSetChanged();
    }

    /**
     * Holds the four views of one row, looked up once when the row layout is inflated.
     */
    public static class SoftGameItemViewHolder extends RecyclerView.ViewHolder {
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
