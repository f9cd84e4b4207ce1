/*
 * Shows one page of the pet picker as a 9-slot or 12-slot grid, chosen by the isPage12Item
 * argument. onCreateView inflates the matching layout, collects the slot containers into
 * itemLayouts in order, slices PetHelper's full list into pets for the page number, and
 * fillPetItems inflates one card per pet into the slot at the same index. bindPet draws a card's
 * image, status badge and background from the pet's status. updatePetViews redraws cards after a
 * selection change, and card clicks go to ChoosePetActivity.onPetClick. pets and itemLayouts must
 * stay index-aligned.
 */
package com.dralavia.periodcalendar.pet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.model.PetItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ChoosePetActivity;

import java.io.File;
import java.util.ArrayList;

public class PetChooseFragment extends Fragment {
    private LinearLayout item1Layout;
    private LinearLayout item2Layout;
    private LinearLayout item3Layout;
    private LinearLayout item4Layout;
    private LinearLayout item5Layout;
    private LinearLayout item6Layout;
    private LinearLayout item7Layout;
    private LinearLayout item8Layout;
    private LinearLayout item9Layout;
    private LinearLayout item10Layout;
    private LinearLayout item11Layout;
    private LinearLayout item12Layout;
    /**
     * Index i holds slot item_(i+1); pets.get(i) is drawn into itemLayouts.get(i).
     */
    private ArrayList<LinearLayout> itemLayouts = new ArrayList<LinearLayout>();

    /**
     * Null until onCreateView runs getPetList, so updatePetViews must not be called before the
     * view exists.
     */
    private ArrayList<PetItem> pets = null;

    /**
     * Values go into the argument Bundle, which the framework restores when it recreates the
     * fragment, rather than into fields.
     */
    public static PetChooseFragment newInstance(boolean isPage12,int page) {
        Bundle args = new Bundle();
        args.putBoolean("isPage12Item", isPage12);
        args.putInt("page_num", page);
        PetChooseFragment fragment = new PetChooseFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        boolean isPage12 = getArguments().getBoolean("isPage12Item");

        View view = null;
        if (isPage12) {
            view = inflater.inflate(R.layout.frag_choose_pet_size_12, container, false);
        } else {
            view = inflater.inflate(R.layout.frag_choose_pet, container, false);
        }

        // Order matters: itemLayouts must be filled before fillPetItems indexes it, and pets must
        // be sliced before fillPetItems iterates it.
        initView12(view, isPage12);

        getPetList(isPage12);

        setupPets();
        return view;
    }

    private void initView12(View view, boolean isPage12) {
        item1Layout = (LinearLayout) view.findViewById(R.id.item_1);
        item2Layout = (LinearLayout) view.findViewById(R.id.item_2);
        item3Layout = (LinearLayout) view.findViewById(R.id.item_3);

        item4Layout = (LinearLayout) view.findViewById(R.id.item_4);
        item5Layout = (LinearLayout) view.findViewById(R.id.item_5);
        item6Layout = (LinearLayout) view.findViewById(R.id.item_6);

        item7Layout = (LinearLayout) view.findViewById(R.id.item_7);
        item8Layout = (LinearLayout) view.findViewById(R.id.item_8);
        item9Layout = (LinearLayout) view.findViewById(R.id.item_9);

        // Slots 10 to 12 exist only in the 12-slot layout, so they are looked up and added to
        // itemLayouts only in that case.
        if (isPage12) {
            item10Layout = (LinearLayout) view.findViewById(R.id.item_10);
            item11Layout = (LinearLayout) view.findViewById(R.id.item_11);
            item12Layout = (LinearLayout) view.findViewById(R.id.item_12);
        }


        // Clearing first keeps a second onCreateView, after the view is recreated, from appending
        // to old slots and shifting every index.
        itemLayouts.clear();
        itemLayouts.add(item1Layout);
        itemLayouts.add(item2Layout);
        itemLayouts.add(item3Layout);
        itemLayouts.add(item4Layout);
        itemLayouts.add(item5Layout);
        itemLayouts.add(item6Layout);
        itemLayouts.add(item7Layout);
        itemLayouts.add(item8Layout);
        itemLayouts.add(item9Layout);

        if (isPage12) {
            itemLayouts.add(item10Layout);
            itemLayouts.add(item11Layout);
            itemLayouts.add(item12Layout);
        }
    }




    private void getPetList(boolean isPage12) {
        int page = getArguments().getInt("page_num");

        ArrayList<PetItem> petArrayList = PetHelper.getPetList(getActivity());
        int size = 9;
        if (isPage12) {
            size = 12;
        }
        pets = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Example: a 9-slot page 2 takes indices 18 to 26; if the full list has 20 pets only
            // 18 and 19 are added, so pets has 2 entries and the other slots stay empty.
            int tmpPos = page * size + i;
            if (tmpPos < petArrayList.size()) {
                pets.add(petArrayList.get(tmpPos));
            }
        }
    }

    private void setupPets() {
        fillPetItems();
    }


    /**
     * Rebinds only cards on this page whose id matches: the previous selection is redrawn without
     * reloading its image, the new one with loadImage. A pet on another page is ignored, and now
     * must not be null since its id is read.
     */
    public void updatePetViews(PetItem last, PetItem now, boolean loadImage) {
        //当前page是否有要更新的项目
        for (int i = 0; i < pets.size(); i++) {
            PetItem petItem1 = pets.get(i);
            if (last != null && petItem1.id == last.id) {
                // The slot container is passed, and findViewById searches its descendants, so the
                // card's views inside it are found.
                bindPet(last, itemLayouts.get(i), false);
            }

            if (petItem1.id == now.id) {
                bindPet(now, itemLayouts.get(i), loadImage);
            }
        }

    }

    public void fillPetItems() {

        for (int i = 0; i < pets.size(); i++) {
            PetItem pet = pets.get(i);

            // The card is inflated without a parent, so it gets its layout params when addView
            // puts it into the slot.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout
                    .frag_choose_pet_item, null);

            // Only the pet with id 3 swaps the bottom spacer for the top one.
            if (pet.id == 3) {
                view.findViewById(R.id.img_bottom_space).setVisibility(View.GONE);
                view.findViewById(R.id.img_top_space).setVisibility(View.VISIBLE);
            }

            // Removing old children first keeps a refill from stacking a second card in the same
            // slot.
            itemLayouts.get(i).removeAllViews();
            itemLayouts.get(i).addView(view);



            //填入所需的名和值
            bindPet(pet, view, true);

            // The listener keeps this pet; clicks do nothing when the fragment is detached or
            // hosted by another activity.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null && getActivity() instanceof ChoosePetActivity) {
                        ((ChoosePetActivity) getActivity()).onPetClick(pet);
                    }

                }
            });
        }
    }

    /**
     * 填入所需的名和值
     */
    private void bindPet(PetItem pet, View view, boolean loadImage) {
        // With loadImage false the main image is left as is and only the badge and background
        // change, unless status 1 swaps in the egg image.
        RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
        ImageView img = (ImageView) view.findViewById(R.id.pet_img);
        if (loadImage) {
            if (pet.image instanceof Integer) {
                Glide.with(getActivity()).load((Integer) pet.image)
                        .dontAnimate().into(img);
            } else {
                File file = new File((String) pet.image);
                Glide.with(getActivity()).load(file)
                        .dontAnimate().into(img);
            }
        }

        ImageView status = (ImageView) view.findViewById(R.id.status_img);
        // Status 0: no badge, plain background. Status 1: the egg image replaces the pet image
        // with a "new" badge. Status 2: a watch-video badge. Status 3: a selected badge and
        // highlighted background. Any other value leaves the badge and background unchanged.
        switch (pet.status) {
            case 0:
                status.setImageBitmap(null);
                bg.setBackgroundResource(R
                        .drawable.bg_pet_select_round_rectangle_no);
                break;
            case 1:
                Glide.with(getActivity()).load(
                        R.drawable.img_pet_egg).dontAnimate().into(img);
                status.setImageResource(R.drawable.icon_pets_is_new);
                bg.setBackgroundResource(R
                        .drawable.bg_pet_select_round_rectangle_no);
                break;
            case 2:
                status.setImageResource(R.drawable
                        .icon_pets_watch_video);
                bg.setBackgroundResource(R
                        .drawable.bg_pet_select_round_rectangle_no);

                break;
            case 3:
                status.setImageResource(R.drawable
                        .icon_pets_is_selected);
                bg.setBackgroundResource(R
                        .drawable.bg_pet_select_round_rectangle_yes);
                break;
        }
    }

}
