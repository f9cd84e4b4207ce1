/*
 * Plays one or more help videos whose addresses arrive in the starting Intent, under a toolbar
 * title also taken from the Intent. onCreate shows a loading dialog, reads two parallel string
 * lists, and either closes the dialog when either list is missing or empty or calls playVideo.
 * playVideo puts a fresh VideoView into the layout for the clip at mPosition. Its completion
 * listener advances mPosition, wrapping to 0, and plays again when there is more than one clip, so
 * several clips loop without end.
 */
package com.dralavia.periodcalendar.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帮助界面的视频播放界面
 */

public class HelpWebviewActivity extends BaseSettingActivity {
    private RelativeLayout videoLayout;
    private ProgressDialog loadingDialog;
    private MediaController mediaController;
    /**
     * urlKeys and urlValues are parallel, with the entries at the same index describing one clip;
     * urlValues must be at least as long as urlKeys, since mPosition runs over the size of
     * urlKeys.
     */
    private ArrayList<String> urlKeys;
    private ArrayList<String> urlValues;
    private int titleRes;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_help_webview;
    }

    @Override
    public void setPageName() {
        pageName = "帮助视频播放界面";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        readIntent();

        applyTitle();

        // The dialog shown in initViews has to be closed here, because without a player no
        // onPrepared or onError callback will ever close it.
        if (urlKeys == null || urlKeys.size() <= 0 || urlValues == null || urlValues.size() <= 0) {
            loadingDialog.dismiss();
        } else {
            playVideo();
        }

    }

    public void initViews() {
        videoLayout = findViewById(R.id.video_layout);

        loadingDialog = new ProgressDialog(HelpWebviewActivity.this);
        loadingDialog.setMessage(getString(R.string.loding));
        loadingDialog.show();
        mediaController = new MediaController(HelpWebviewActivity.this, false);
    }

    public void readIntent() {
        Intent intent = getIntent();
        urlKeys = (ArrayList<String>) intent.getSerializableExtra("url_key");
        urlValues = (ArrayList<String>) intent.getSerializableExtra("url_value");
        // Without a title extra the toolbar falls back to the main_setting string.
        titleRes = intent.getIntExtra("title", R.string.main_setting);
    }

    public void applyTitle() {
        setToolbarTitle(getString(titleRes));
    }

    /**
     * Index of the clip now playing, read and changed by playVideo and its listeners; it stays
     * within 0 to urlKeys.size() minus 1.
     */
    private int mPosition = 0;

    private void playVideo() {
        try {
            final VideoView videoView = new VideoView(this);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            videoView.setLayoutParams(layoutParams);

            // Clearing the layout first means each call, including replays after a completion,
            // leaves exactly one VideoView on screen.
            videoLayout.removeAllViews();
            videoLayout.addView(videoView);

            videoView.setZOrderOnTop(true);
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

            videoView.setVideoPath(resolveVideoUrl(urlKeys.get(mPosition), urlValues.get(mPosition)));

            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                    // The controls auto-show for 15000 ms only when the first clip starts.
                    if (mPosition == 0) {
                        mediaController.show(15000);
                    }
                    videoView.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {


                    // With three clips, finishing index 2 tests 3 > 3, which is false, so
                    // mPosition resets to 0 and the list starts over.
                    if (urlKeys.size() > mPosition + 1) {
                        mPosition++;
                    } else {
                        mPosition = 0;
                    }

                    if (urlKeys.size() > 1) {
                        loadingDialog.show();
                        mediaController.hide();
                        playVideo();
                    } else {
                        // A single clip is not replayed; its controls are shown for 15000 ms
                        // instead.
                        mediaController.show(15000);
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                    ToastUtils.showToast(new WeakReference<>(HelpWebviewActivity.this), getString(R.string.video_network_error), "显示toast/视频帮助页/加载视频失败");
                    // Returning true tells VideoView the error was handled, so the completion
                    // listener is not called after a failure.
                    return true;
                }
            });
        } catch (Exception | Error e) {
            // A failure while building the player only closes the dialog; nothing further is shown
            // to the user.
            try {
                loadingDialog.dismiss();
            } catch (Exception ee) {
            }

        }
    }


    private String resolveVideoUrl(String key, String defaultUrl) {
        String resolvedUrl = defaultUrl;
        try {
            if (!"".equals("")) {
                JSONObject jsonObject = new JSONObject("");

                if (jsonObject.has(key)) {
                    resolvedUrl = (String) jsonObject.get(key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return resolvedUrl;
    }
}
