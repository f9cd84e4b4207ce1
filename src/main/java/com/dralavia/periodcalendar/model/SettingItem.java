package com.dralavia.periodcalendar.model;

/**
 * One row of a settings list. The type picks the row's look in SettingItemAdapter and
 * ReminderAdapter: 0 plain row, 1 switch row, 2 icon and subtitle row, 3 row without divider,
 * 4 row with an image on the right (pet image, or the action button in ReminderAdapter),
 * 5 group header, 6 row whose title is HTML. Screens tell rows apart by the title resource id.
 */
public class SettingItem {
    private int type;
    private int titleRes;
    private String title = "";
    // Never null: the adapters hide the second line when it is "".
    private String subtitle = "";
    private int icon;
    private int imageRes;
    private String imagePath;
    private boolean checked;
    private boolean showArrow;
    private boolean hasVideo;
    private boolean showDivider = true;
    private boolean clickable = true;
    private int actionIcon;
    private OnItemClickListener onItemClickListener;
    private OnSwitchChangeListener onSwitchChangeListener;

    public interface OnItemClickListener {
        void onItemClick();
    }

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean isSwitchOn, SettingItem currentItem);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isShowArrow() {
        return showArrow;
    }

    public void setShowArrow(boolean showArrow) {
        this.showArrow = showArrow;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public int getActionIcon() {
        return actionIcon;
    }

    public void setActionIcon(int actionIcon) {
        this.actionIcon = actionIcon;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnSwitchChangeListener getOnSwitchChangeListener() {
        return onSwitchChangeListener;
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener onSwitchChangeListener) {
        this.onSwitchChangeListener = onSwitchChangeListener;
    }
}
