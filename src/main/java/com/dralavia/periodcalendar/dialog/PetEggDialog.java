/*
 * Shows a full-screen, transparent dialog for a pet egg in one of three states: new, hatched, or
 * failed. show inflates the layout, removes the title, sizes the window, binds the views, and then
 * calls setupContent. setupContent sets the text and image for the status and wires the two
 * buttons to the listener. The hatched state also loads the pet's image and starts a confetti
 * burst after 500 ms. Any exception during show is logged, and the dialog field stays as assigned.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.dralavia.periodcalendar.model.PetItem;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class PetEggDialog {

    /**
     * new pet egg
     */
    public static final int STATUS_NEW_EGG = 0;

    /**
     * hatched pet egg
     */
    public static final int STATUS_HATCHED = 1;

    /**
     * get pet egg failed
     */
    public static final int STATUS_FAILED = 2;

    /**
     * Fixed in the constructor because there is no setter. Values outside the three STATUS
     * constants keep the layout defaults, and their buttons only dismiss the dialog.
     */
    private int status;

    private PetEggListener listener;

    /**
     * The button callbacks read this field when clicked, so a later setPet changes which pet the
     * listener receives, but not the image already loaded.
     */
    private PetItem pet;

    /**
     * Null until show runs, which is why dismiss checks it.
     */
    AppCompatDialog dialog;
    private ImageView closeButton;
    private ImageView petImage;
    private ImageView unlockImage;
    private TextView titleText;
    private TextView unlockText;
    private RelativeLayout unlockButton;
    private KonfettiView konfettiView;

    public PetEggDialog(PetItem pet, int status) {
        this.pet = pet;
        this.status = status;
    }

    public void setListener(PetEggListener listener) {
        this.listener = listener;
    }

    public void setPet(PetItem pet) {
        this.pet = pet;
    }

    /**
     * Both no-title requests are made before setContentView, because the platform rejects window
     * features requested after content is added. The background and the layout size of -1, which
     * is MATCH_PARENT on both axes, are applied after show.
     */
    public void show(Context context) {
        try {
            dialog = new AppCompatDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.frag_choose_pet_egg_dialog, null);
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.show();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(-1, -1);
            // The views must be bound before setupContent, which writes to them.
            bindViews(view);
            setupContent(context, dialog);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.title);
        unlockText = (TextView) view.findViewById(R.id.unlock_text);
        closeButton = (ImageView) view.findViewById(R.id.btn_close);
        petImage = (ImageView) view.findViewById(R.id.img_pet);
        unlockImage = (ImageView) view.findViewById(R.id.unlock_img);
        konfettiView = (KonfettiView) view.findViewById(R.id.kv_robbin);
        unlockButton = (RelativeLayout) view.findViewById(R.id.btn_unlock);
    }

    /**
     * The context and dialog are final so the anonymous listeners and the delayed Runnable can use
     * them.
     */
    private void setupContent(final Context context, final Dialog dialog) {
        switch (status) {
            case STATUS_NEW_EGG:
                titleText.setText(R.string.new_pet_for_you);
                unlockText.setText(R.string.free);
                unlockImage.setVisibility(View.VISIBLE);
                petImage.setImageResource(R.drawable.img_pet_egg);
                break;
            case STATUS_HATCHED:
                titleText.setText(R.string.congratulations);
                unlockText.setText(R.string.ok);
                unlockImage.setVisibility(View.GONE);
                // A no-argument Handler posts to the calling thread's looper, so show must run on
                // a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKonfetti(context);
                    }
                },500L);
                // The egg image stays in place as a placeholder until the load below replaces it.
                petImage.setImageResource(R.drawable.img_pet_egg);
                // the image is either a drawable resource id or a file path
                if (pet.image instanceof Integer) {
                    Glide.with(context).load((Integer) pet.image).dontAnimate().into(petImage);
                } else {
                    File file = new File((String) pet.image);
                    Glide.with(context).load(file).dontAnimate().into(petImage);
                }
                break;
            case STATUS_FAILED:
                titleText.setText(R.string.get_pet_failed);
                unlockText.setText(R.string.ok);
                unlockImage.setVisibility(View.GONE);
                petImage.setImageResource(R.drawable.img_pet_egg_oops);
                break;
            default:
                break;
        }
        // For a new egg the listener gets onAdopt, for a hatched egg it gets onConfirm, and for a
        // failed egg it gets nothing. The dialog is dismissed in every case, with or without a
        // listener.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (status == STATUS_NEW_EGG) {
                        listener.onAdopt(pet);
                    } else if (status == STATUS_HATCHED) {
                        listener.onConfirm(pet);
                    }
                }
                dialog.dismiss();
            }
        });
        // Closing confirms only a hatched egg, so closing on a new egg does not adopt it.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && status == STATUS_HATCHED) {
                    listener.onConfirm(pet);
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing before show because the dialog is still null; any exception from dismissing is
     * logged.
     */
    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public interface PetEggListener {

        void onAdopt(PetItem pet);

        void onConfirm(PetItem pet);
    }

    /**
     * Emits confetti in every direction from a strip that starts 50 px beyond each side edge and
     * 50 px above the top. Particles move at speeds of 4 to 9, fade out, and live for 1.8 s. The
     * burst streams for 2 s at 200 particles per second on screens wider than 720 px, and at 100
     * per second otherwise. Example: a 1080 px wide screen emits about 400 particles. konfettiView
     * must already be bound, so this method works only after show.
     */
    public void showKonfetti(Context context) {
        konfettiView.build()
                .addColors(new int[]{
                        context.getResources().getColor(R.color.lt_yellow),
                        context.getResources().getColor(R.color.lt_orange),
                        context.getResources().getColor(R.color.lt_purple),
                        context.getResources().getColor(R.color.lt_pink)
                })
                .setDirection(0.0, 359.0)
                .setSpeed(4.0f, 9.0f)
                .setFadeOutEnabled(true)
                .setTimeToLive(1800L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(12, 6f))
                .setPosition(-50f, context.getResources().getDisplayMetrics().widthPixels + 50f, -50f, -50f)
                .streamFor(context.getResources().getDisplayMetrics().widthPixels > 720 ? 200 : 100, 2000L);
    }
}
