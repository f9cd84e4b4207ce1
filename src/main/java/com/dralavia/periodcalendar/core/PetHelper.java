/*
 * Builds and caches the pet catalogue: built-in drawables for IDs 0–13 plus PNG files downloaded
 * into the pets folder, a display order read from the stored pet config JSON, and a list of
 * PetItems with a status for each pet. getPetList calls getPetOrder, which keeps only ordered IDs
 * that have an entry in getPetImages, so the first list request fills all three caches. The image
 * map and order map are built once per process, while the list is rebuilt only while it is empty.
 * The same config string also supplies a version and a promoted pet ID, and shouldPromote compares
 * that version with the one last recorded in settings.
 */
package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.periodcalendar.model.PetItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetHelper {

    /**
     * Resolves the pets folder under the app's internal files directory. The second mkdirs is a
     * retry for when the first left no directory, and the path is returned whether or not creation
     * succeeded.
     */
    public static File getPetDir(Context context) {
        File dir = new File(context.getFilesDir() + "/pets/");
        if (!dir.exists()) {
            dir.mkdirs();
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        return dir;
    }

    private static boolean init = false;
    // 所有kitty信息
    private static ArrayList<PetItem> petList;
    // kitty 的显示顺序（位置 -> kitty id）
    private static Map<Integer, Integer> petOrder;
    // kitty 图片：前14个为内置资源，其余为下载的 png 文件路径
    private static Map<Integer, Object> petImages;
    public static PetItem currentPet;

    /**
     * The map values are either a drawable resource int (built-ins) or an absolute PNG path String
     * (downloads), so callers must check the type. A file "20.png" adds ID 20, while "5.png"
     * replaces built-in 5 with its path. If the listing fails or a name such as "a.png" fails to
     * parse, the catch ends the scan and files not yet reached are skipped.
     */
    public static Map<Integer, Object> getPetImages(Context context) {
        if (petImages == null) {
            petImages = new HashMap<>();
            petImages.put(0, R.drawable.img_pet_0);
            petImages.put(1, R.drawable.img_pet_1);
            petImages.put(2, R.drawable.img_pet_2);
            petImages.put(3, R.drawable.img_pet_3);
            petImages.put(4, R.drawable.img_pet_4);
            petImages.put(5, R.drawable.img_pet_5);
            petImages.put(6, R.drawable.img_pet_6);
            petImages.put(7, R.drawable.img_pet_7);
            petImages.put(8, R.drawable.img_pet_8);
            petImages.put(9, R.drawable.img_pet_9);
            petImages.put(10, R.drawable.img_pet_10);
            petImages.put(11, R.drawable.img_pet_11);
            petImages.put(12, R.drawable.img_pet_12);
            petImages.put(13, R.drawable.img_pet_13);
            try {
                File[] files = getPetDir(context).listFiles();
                for (File file : files) {
                    String fName = file.getName();
                    if (fName.endsWith(".png")) {
                        // The ID is the text before the first dot, so "20.png" and "20.v2.png"
                        // both give 20.
                        String sid = fName.substring(0, fName.indexOf("."));
                        int id = Integer.parseInt(sid);
                        petImages.put(id, file.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return petImages;
    }

    /**
     * Maps display position to pet ID. The fixed order is used when the config is empty or has no
     * "order" key. IDs without an image are dropped and positions close up, so order [0,20,1] with
     * no 20.png gives {0:0, 1:1}. If parsing fails partway, the IDs collected so far are still
     * stored.
     */
    public static Map<Integer, Integer> getPetOrder(Context context) {
        if (petOrder == null) {
            String order = "[0,1,2,4,13,11,9,6,5,10,12,7,8,3]";
            ArrayList<Integer> list = new ArrayList<>();
            try {
                String sp = AppSettings.getPetConfig(context);
                if (!TextUtils.isEmpty(sp)) {
                    JSONObject jsonObject = new JSONObject(sp);
                    order = jsonObject.optString("order", order);
                }

                JSONArray jsonArray = new JSONArray(order);
                for (int i = 0; i < jsonArray.length(); i++) {
                    int id = jsonArray.getInt(i);
                    if (getPetImages(context).containsKey(id)) {
                        list.add(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            petOrder = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                petOrder.put(i, list.get(i));
            }
        }
        return petOrder;
    }

    public static int getVersion(Context context) {
        // Falls back to 2 when the config is empty, unparsable or has no "version".
        int version = 2;
        try {
            String sp = AppSettings.getPetConfig(context);
            if (!TextUtils.isEmpty(sp)) {
                JSONObject jsonObject = new JSONObject(sp);
                version = jsonObject.optInt("version", 2);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    // 促销的 kitty id
    public static int getPromoteTarget(Context context) {
        // A missing "target" key makes getInt throw, which is caught, so 13 is returned.
        int target = 13;
        try {
            String sp = AppSettings.getPetConfig(context);
            if (!TextUtils.isEmpty(sp)) {
                JSONObject jsonObject = new JSONObject(sp);
                target = jsonObject.getInt("target");

                // A downloaded target counts only if a non-empty <id>.png exists. For example,
                // target 20 with no 20.png falls back to 13 and sends a failure event.
                if (target > 13) {
                    // 判断自定义kitty是否下载完成
                    File f = new File(getPetDir(context).getAbsolutePath() + File.separator
                            + target + "." + "png");
                    if (!f.exists() || f.length() <= 0) {
                        target = 13;
                        AnalyticsTracker.getInstance().sendEvent(context, "Pets", "Load Promote",
                                "failed", null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return target;
    }

    public static boolean shouldPromote(Context context) {
        boolean should = false;
        int lastShowDialogVersion = AppSettings.getLastPetVersion(context);
        int currentVersion = getVersion(context);
        // Promotion needs a newer version than the one last recorded and a version above 3.
        // Version 4 with last 3 gives true, version 3 gives false, and the default of 2 never
        // promotes.
        if (currentVersion > lastShowDialogVersion && currentVersion > 3) {
            should = true;
        }
        return should;
    }

    public static ArrayList<PetItem> getPetList(Context context) {
        if (petList != null && petList.size() > 0) {
            return petList;
        }

        Map<Integer, Integer> order = getPetOrder(context);
        Map<Integer, Object> images = getPetImages(context);
        int size = order.size();
        // Caps the count at the smaller map so that order.get(i) stays within the contiguous
        // positions 0..size-1.
        if (order.size() > images.size()) {
            size = images.size();
        }
        petList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            PetItem item = new PetItem();
            item.id = order.get(i);
            item.image = images.get(order.get(i));
            // The in-use check reads "pet_index" (default 0), so ID 0 is marked in use when no pet
            // was chosen. Statuses reflect the settings at the time the list is built and stay
            // cached with it.
            int currentId = AppSettings.getPreferences(context).getInt("pet_index", 0);
            if (item.id == currentId) {
                // 正在使用
                item.status = 3;
            } else {
                // Status codes: 3 means in use, 0 means an ID below 5, 2 means IDs 5–13 or an
                // unlocked download, and 1 means a download that is still locked.
                if (item.id < 5) {
                    // 初始 kitty
                    item.status = 0;
                } else if (item.id < 14) {
                    // 已解锁
                    item.status = 2;
                } else {
                    if (isPetUnlocked(context, item)) {
                        item.status = 2;
                    } else {
                        // 未解锁
                        item.status = 1;
                    }
                }
            }
            petList.add(item);
        }

        return petList;
    }

    /**
     * Scans the stored JSON array of unlocked IDs. Empty or malformed data yields false.
     */
    public static boolean isPetUnlocked(Context context, PetItem item) {
        boolean unlocked = false;
        String sp = AppSettings.getUnlockedPets(context);
        try {
            if (!TextUtils.isEmpty(sp)) {
                JSONArray jsonArray = new JSONArray(sp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    int id = jsonArray.getInt(i);
                    if (id == item.id) {
                        unlocked = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unlocked;
    }

    /**
     * Only IDs 0–13 map to drawables, and ID 3 uses img_pet_no here. Any other ID returns -1.
     */
    public static int getPetImageRes(Context context, int petId) {
        switch (petId) {
            case 0:
                return R.drawable.img_pet_0;
            case 1:
                return R.drawable.img_pet_1;
            case 2:
                return R.drawable.img_pet_2;
            case 3:
                return R.drawable.img_pet_no;
            case 4:
                return R.drawable.img_pet_4;
            case 5:
                return R.drawable.img_pet_5;
            case 6:
                return R.drawable.img_pet_6;
            case 7:
                return R.drawable.img_pet_7;
            case 8:
                return R.drawable.img_pet_8;
            case 9:
                return R.drawable.img_pet_9;
            case 10:
                return R.drawable.img_pet_10;
            case 11:
                return R.drawable.img_pet_11;
            case 12:
                return R.drawable.img_pet_12;
            case 13:
                return R.drawable.img_pet_13;
        }
        return -1;
    }
}
