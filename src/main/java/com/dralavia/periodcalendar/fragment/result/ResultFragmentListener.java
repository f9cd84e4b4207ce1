package com.dralavia.periodcalendar.fragment.result;

/**
 * Clicks of the home fragments, handled by the activity that hosts them (set through
 * BaseResultFragment.setListener).
 */
public interface ResultFragmentListener {
    // Classic home (ClassicMainFragment): the five navigation buttons
    void onGoCalendar();

    void onGoLog();

    void onGoChart();

    void onGoSetting();

    void onGoNote();

    /**
     * The promoted pet egg was tapped; petId is the pet to open.
     */
    void onPetClick(int petId);

    /**
     * The pregnancy countdown or the pet was tapped while pregnant.
     */
    void onTipRequested();

    // Pro home (MainFragment): the add button and the four bottom items
    void onAddButtonClick();

    void onItem1Click();

    void onItem2Click();

    void onItem3Click();

    void onItem4Click();
}
