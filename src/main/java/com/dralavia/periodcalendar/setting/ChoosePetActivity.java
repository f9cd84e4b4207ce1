/*
 * Lets the user pick a pet from a paged grid, unlock locked pets through egg dialogs, and store
 * the choice. onCreate builds the pager from PetHelper's list, sizing pages to the screen shape,
 * then opens the page of a target pet taken from the intent or from PetHelper.currentPet. Taps go
 * through onPetClick, which routes by pet status to selectPet or to the dialogs. selectPet moves
 * status 3 to the new pet and writes unlocked ids, pet order ids and the chosen id to AppSettings.
 * PetHelper.currentPet is static state shared with onResume, which shows the hatched dialog for a
 * pending pet and then clears it.
 */
package com.dralavia.periodcalendar.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;

import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.adapter.PetPagerAdapter;
import com.dralavia.periodcalendar.activity.ToolbarActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.dialog.PetEggDialog;
import com.dralavia.periodcalendar.pet.PetChooseFragment;
import com.dralavia.periodcalendar.manager.ActivityCollector;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.GooglePlayIntents;
import com.dralavia.periodcalendar.model.PetItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class ChoosePetActivity extends ToolbarActivity {
    private boolean actionBarOverlay = false;
    private ViewPager viewPager;
    private PetPagerAdapter pagerAdapter;

    private ArrayList<PetItem> pets;
    private PetEggDialog unlockDialog;
    private ProgressDialog progressDialog;
    /**
     * True when the intent extra "from" equals "main"; such an instance is kept out of
     * ActivityCollector and opens another screen before finishing.
     */
    private boolean fromMain = false;
    /**
     * Pet id whose page the pager opens on; -1 means none, which gives page 0. setupPetPages
     * overrides it with PetHelper.currentPet when one is pending.
     */
    private int targetPetId = -1;
    /**
     * Set when onCreate sees saved state and relaunches; onResume checks it so the instance being
     * replaced does not show the hatched dialog.
     */
    private boolean restoredFromState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        try {
            if (actionBar == null)
                actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_color)));
            actionBar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setStatusBarColor(Color.parseColor("#CA4F5E"));
        actionBarOverlay = true;
        setContentView(R.layout.setting_choose_pet);
        fromMain = "main".equals(getIntent().getStringExtra("from"));
        targetPetId = getIntent().getIntExtra("target_pet", -1);
        if (savedInstanceState != null) {
            // Restart cleanly instead of restoring the saved state
            restoredFromState = true;
            // The same "from" and "target_pet" extras are copied so the new instance keeps the
            // caller's entry point and target page; the return skips pager setup for this
            // instance.
            Intent intent = new Intent(this, ChoosePetActivity.class);
            intent.putExtra("from", getIntent().getStringExtra("from"));
            intent.putExtra("target_pet", getIntent().getIntExtra("target_pet", -1));
            startActivity(intent);
            finish();
            return;
        }
        // Only instances not opened from the main screen are registered with ActivityCollector.
        if (!fromMain) {
            ActivityCollector.getInstance().add(this);
        }
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#00000000")));
        // The pager must be found and the pet list loaded before setupPetPages, which reads both.
        initViewPager();
        loadPets();
        setupPetPages();
    }

    protected void setActionBarTitle(String title) {
        try {
            actionBar.setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
    }

    public void loadPets() {
        pets = PetHelper.getPetList(this);
    }

    public void setupPetPages() {
        setActionBarTitle(getString(R.string.choose_pet));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Screens at least 16:9 tall get 12 pets per page, others 9. For example, 1080x2160 gives
        // 2.0, which is at least 1.78, so 12; 1080x1800 gives about 1.67, so 9.
        boolean isHigh = h / (w * 1.0f) >= (16f / 9);
        int itemCount = isHigh ? 12 : 9;
        pagerAdapter = new PetPagerAdapter(getSupportFragmentManager());
        // Ceiling division: 20 pets at 9 per page gives 20/9 = 2, plus 1 for the remainder, so 3
        // pages; 18 pets give exactly 2.
        int pageCount = pets.size() / itemCount + (pets.size() % itemCount == 0 ? 0 : 1);
        ArrayList<PetChooseFragment> fragments = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            ArrayList<PetItem> list = new ArrayList<>();
            if (i == pageCount - 1) {
                for (int j = 0; j < pets.size() % itemCount; j++) {
                    list.add(pets.get(i * itemCount + j));
                }
            } else {
                for (int j = 0; j < itemCount; j++) {
                    list.add(pets.get(i * itemCount + j));
                }
            }
            // Each fragment gets only the screen-shape flag and its page index.
            fragments.add(PetChooseFragment.newInstance(isHigh, i));
        }
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        // A pending pet in PetHelper.currentPet takes precedence over the intent's target_pet;
        // this runs during onCreate, before onResume clears currentPet.
        if (PetHelper.currentPet != null) {
            targetPetId = PetHelper.currentPet.id;
        }
        if (targetPetId != -1) {
            // 选择要进入程序选择的宠物
            int index = 0;
            for (int i = 0; i < pets.size(); i++) {
                PetItem pet = pets.get(i);
                if (targetPetId == pet.id) {
                    index = i;
                    // The unlock prompt pops up only when there is no pending pet and PetHelper
                    // reports the target as locked.
                    if (PetHelper.currentPet == null && !PetHelper.isPetUnlocked(this, pet)) {
                        showUnlockDialog(pet);
                    }
                    break;
                }
            }
            // Page holding the found pet: index 13 at 9 per page opens page 1. If no pet matches,
            // index stays 0 and page 0 opens.
            int position = index / itemCount;
            viewPager.setCurrentItem(position);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Status 0 selects at once and 1 opens the unlock prompt. Status 2 goes to onPetUnlocked once
     * any pet has been chosen before, otherwise it selects directly. Status 3 and any other value
     * do nothing.
     */
    public void onPetClick(PetItem petItem) {
        switch (petItem.status) {
            case 0:
                selectPet(petItem);
                break;
            case 1:
                showUnlockDialog(petItem);
                break;
            case 2:
                if (AppSettings.isPetChosen(this)) {
                    onPetUnlocked(petItem);
                    break;
                }
                selectPet(petItem);
                break;
            default:
                break;
        }
    }

    /**
     * Any open PetEggDialog is dismissed first so only one is visible. Mode 0 is the unlock
     * prompt; its button adopts the pet through onAdopt, and onConfirm is unused here.
     */
    private void showUnlockDialog(PetItem petItem) {
        if (unlockDialog != null) {
            unlockDialog.dismiss();
        }
        unlockDialog = new PetEggDialog(petItem, PetEggDialog.STATUS_NEW_EGG);
        unlockDialog.setListener(new PetEggDialog.PetEggListener() {
            @Override
            public void onConfirm(PetItem pet) {
            }

            @Override
            public void onAdopt(PetItem pet) {
                // The new-egg dialog's button calls onAdopt. Adopting is free, so the hatched
                // dialog (which selects the pet) follows at once.
                showUnlockSuccessDialog(pet);
            }
        });
        unlockDialog.show(this);
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "解锁对护框", "弹出:" + petItem.id, null);
    }

    /**
     * Replaces any open dialog with the hatched one and selects the pet right away, before the
     * user responds to the dialog.
     */
    private void showUnlockSuccessDialog(PetItem petItem) {
        if (unlockDialog != null) {
            unlockDialog.dismiss();
        }
        unlockDialog = new PetEggDialog(petItem, PetEggDialog.STATUS_HATCHED);
        unlockDialog.setPet(petItem);
        unlockDialog.show(this);
        selectPet(petItem);
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "成功解锁对护框", "弹出:" + petItem.id, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles a pet left in PetHelper.currentPet by onPetUnlocked: the hatched dialog shows
        // once, and the field is cleared so later resumes skip it.
        if (!restoredFromState && PetHelper.currentPet != null) {
            showUnlockSuccessDialog(PetHelper.currentPet);
            PetHelper.currentPet = null;
        }
    }

    /**
     * Closes any showing progress dialog first. A pet still at status 1 is parked in
     * PetHelper.currentPet for onResume to show; any other status is selected at once.
     */
    private void onPetUnlocked(PetItem petItem) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (petItem.status == 1) {
            PetHelper.currentPet = petItem;
        } else {
            selectPet(petItem);
        }
    }

    /**
     * 点击选择宠物
     */
    private void selectPet(PetItem petItem) {
        PetItem lastUnlockPet = null;
        try {
            // Clears status 3 from every pet in the list before the new one takes it: ids below 5
            // go back to 0, others to 2. The last such pet goes to the adapter alongside the new
            // one.
            for (PetItem pet : pets) {
                if (pet.status == 3) {
                    lastUnlockPet = pet;
                    if (pet.id < 5) {
                        // 初始解锁的5个
                        pet.status = 0;
                    } else {
                        pet.status = 2;
                    }
                }
            }
            // newPet must be read here, before the next line overwrites the status with 3.
            boolean newPet = petItem.status == 1;
            petItem.status = 3;
            // Persists in this order: the chosen flag, the unlocked id, the pet order ids, the pet
            // data version, and the chosen id under "pet_index".
            AppSettings.markPetChosen(this);
            recordPetUnlocked(petItem.id);
            savePetUnlockStatus();
            AppSettings.setPetVersion(this, PetHelper.getVersion(this));
            AppSettings.getPreferences(this).edit().putInt("pet_index", petItem.id).apply();
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "选择宠物", "" + petItem.id, null);
            if (pagerAdapter != null) {
                pagerAdapter.updateSelectedPet(lastUnlockPet, petItem, newPet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges every value of PetHelper.getPetOrder into the saved JSON id list, keeping existing
     * entries in order and appending each new id once. For example, saved [1,2] with order values
     * 2 and 3 becomes [1,2,3]. An empty or unparsable saved string starts from an empty array.
     */
    private void savePetUnlockStatus() {
        Iterator iterator = PetHelper.getPetOrder(this).values().iterator();
        String values = AppSettings.getSavedPetIds(this);
        JSONArray array = new JSONArray();
        if (!TextUtils.isEmpty(values)) {
            try {
                array = new JSONArray(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (iterator.hasNext()) {
            // Values (pet ids) must be Integer; the cast unboxes and throws ClassCastException
            // for other types.
            int petId = (int) iterator.next();
            boolean flag = false;
            for (int i = 0; i < array.length(); i++) {
                if (petId == array.optInt(i)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                array.put(petId);
            }
        }
        AppSettings.setSavedPetIds(this, array.toString());
    }

    /**
     * Appends the pet id to the unlocked-pets JSON array unless it is already present, in which
     * case nothing is written. Unparsable stored text or a non-integer entry lands in the catch
     * and leaves storage unchanged.
     */
    private void recordPetUnlocked(int pet) {
        String petUnlock = AppSettings.getUnlockedPets(this);
        try {
            JSONArray array = new JSONArray();
            if (!TextUtils.isEmpty(petUnlock)) {
                array = new JSONArray(petUnlock);
            }
            for (int i = 0; i < array.length(); i++) {
                int p = array.getInt(i);
                if (p == pet) {
                    return;
                }
            }
            array.put(pet);
            AppSettings.setUnlockedPets(this, array.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽系统“返回”按键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and routed through exitPage, the same path as the toolbar's up
            // button.
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitPage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void exitPage() {
        // When opened from main, this screen hands off to ThemeActivity, marked as from main, if
        // Google Play is installed, or to SettingActivity otherwise; in every case it finishes.
        if (fromMain) {
            Intent intent;
            if (GooglePlayIntents.isGooglePlayInstalled(this)) {
                intent = new Intent(this, ThemeActivity.class);
                intent.putExtra("from", "main");
            } else {
                intent = new Intent(this, SettingActivity.class);
            }
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void setPageName() {
        pageName = "宠物选择界面";
    }
}
