package com.dralavia.periodcalendar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dralavia.periodcalendar.model.PetItem;
import com.dralavia.periodcalendar.pet.PetChooseFragment;

import java.util.ArrayList;

/**
 * Pages of ChoosePetActivity, one PetChooseFragment per page of 9 or 12 pets.
 */
public class PetPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<PetChooseFragment> fragments = new ArrayList<>();

    public PetPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setFragments(ArrayList<PetChooseFragment> fragments) {
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Redraws the previously selected pet (may be null) and the new one on every page that has its
     * views; pages built later read the changed states from PetHelper's shared list.
     */
    public void updateSelectedPet(PetItem last, PetItem now, boolean loadImage) {
        for (PetChooseFragment fragment : fragments) {
            if (fragment.getView() != null) {
                fragment.updatePetViews(last, now, loadImage);
            }
        }
    }
}
