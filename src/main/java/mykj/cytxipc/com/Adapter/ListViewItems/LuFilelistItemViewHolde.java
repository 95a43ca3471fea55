/*
 * Shows one device file in a list row and tracks its download. updateModel binds the name, size
 * and video flag, and tags both buttons with the file model so click handlers can read it back.
 * setDownloadState turns a numeric state into button flags, a status suffix and progress bar
 * visibility. updateDownloadState handles progress events: it ignores events for other files by
 * comparing file ids, then reapplies the state and scales progress to percent.
 */
package mykj.cytxipc.com.Adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import mykj.cytxipc.com.DataCenter.LuDevFileModel;
import mykj.cytxipc.com.R;

public class LuFilelistItemViewHolde {

    public TextView titleTextView = null;
    public TextView detailTextView = null;
    public ImageView iconImageView = null;
    public View bottomLine = null;
    public ImageButton downloadBtn = null;
    public ImageButton playBtn = null;
    public ProgressBar progressBar = null;

    /**
     * Last value pushed to the progress bar, kept so it can be read back.
     */
    public int progress = 0;

    private LuDevFileModel fileModel = null;

    private boolean mIsEdit = false;

    public LuFilelistItemViewHolde(View view) {
        titleTextView = (TextView) view.findViewById(R.id.title_textview);
        detailTextView = (TextView) view.findViewById(R.id.detail_textview);
        iconImageView = (ImageView) view.findViewById(R.id.icon_imageview);
        bottomLine = view.findViewById(R.id.bottom_splitline_view);
        downloadBtn = (ImageButton) view.findViewById(R.id.download_btn);
        playBtn = (ImageButton) view.findViewById(R.id.play_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
    }

    public void showBottomLint(boolean bShow){
        int visibility = bShow ? View.VISIBLE : View.GONE;
        bottomLine.setVisibility(visibility);
    }

    public void updateModel(Context context, LuDevFileModel fileModel, boolean mIsEdit){
        this.mIsEdit = mIsEdit;
        this.fileModel = fileModel;

        playBtn.setTag(this.fileModel);
        downloadBtn.setTag(this.fileModel);

        titleTextView.setText(fileModel.fileName);
        detailTextView.setText(fileModel.strFileSize);

        // The icon's enabled state marks whether the file is a video.
        iconImageView.setEnabled(fileModel.isVideo);

        setDownloadState(context,fileModel.downloadState);
    }

    public void updateDownloadState(Context context,int state, float progress, String fileID){
        // updateModel must have run first, since fileModel is dereferenced here. Comparing ids
        // means a recycled row ignores events for a file it no longer shows.
        if(!fileID.equals(fileModel.fileID)){
            return;
        }

        setDownloadState(context,state);
        // Example: progress 0.425f gives 42.5, which the cast cuts to 42.
        int progressValue = (int)(progress * 100.0f);
        setProgress(progressValue);
    }

    // state 4 is downloaded; states 2 and 3 show the progress bar
    public void setDownloadState(Context context,int state){
        // Both flags are set before the switch, so every state, including unknown ones, updates
        // them.
        downloadBtn.setEnabled(state != 4);
        downloadBtn.setSelected(state == 3 || state == 2);
        switch (state){
            // Cases 2 and 3 differ only in their status string; both show the bar.
            case 2:{
                detailTextView.setText(String.format("%s\t\t%s",fileModel.strFileSize,context.getString(R.string.lu_download_state_waiting)));
                progressBar.setVisibility(View.VISIBLE);
            }
            break;
            case 3:{
                detailTextView.setText(String.format("%s\t\t%s",fileModel.strFileSize,context.getString(R.string.lu_download_state_wait)));
                progressBar.setVisibility(View.VISIBLE);
            }
            break;
            case 4:{
                detailTextView.setText(String.format("%s\t\t%s",fileModel.strFileSize,context.getString(R.string.lu_download_state_downloaded)));
                progressBar.setVisibility(View.INVISIBLE);
            }
            break;
            // Any other value, including 0 or a negative number, counts as not downloaded.
            // INVISIBLE keeps the bar's space, so the row height does not change between states.
            default:{
                detailTextView.setText(String.format("%s\t\t%s",fileModel.strFileSize,context.getString(R.string.lu_download_state_not_download)));
                progressBar.setVisibility(View.INVISIBLE);
            }
            break;
        }
    }

    /**
     * Stores the value and pushes it to the bar in one step, so the field and the bar stay equal.
     */
    public void setProgress(int progress){
        this.progress = progress;
        progressBar.setProgress(this.progress);
    }
}
