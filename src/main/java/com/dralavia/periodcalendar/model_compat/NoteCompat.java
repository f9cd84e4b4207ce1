package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.core.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of the note table: the record of one day. The columns hold date, intimate, note, pill,
 * temperature, weight, symptoms and moods; everything else lives in the temp1 JSON (getTempJson /
 * setTempJson). A placeholder for a day without a saved note has id -1.
 */
public class NoteCompat implements Serializable {
    private long id = -1;
    private int uid;
    private long date;
    // the date column as stored; differs from date when date_str in temp1 moved the day
    private long originalDate;
    private boolean intimate;
    private String note = "";
    // taken pill names, "A,B,"
    private String pill = "";
    // Celsius, 0 = none
    private double temperature;
    // 0 = none
    private double weight;
    // "id:value#id:value#"
    private String symptoms = "";
    // "id,id," with an optional leading "#" for protected intercourse; "#" alone = none
    private String moods = "";
    // the temp1 text as read, so keys this class does not know survive a rewrite
    private String tempJson = "";

    // fields kept in temp1
    // 1 positive, -1 negative, 0 none
    private int ovulationTestResult;
    private int fertilityTest;
    private int pregnancyTest;
    // "type:result", type 1 ovulation, 2 fertility, 3 pregnancy
    private String lastTestInput = "0:0";
    // 0 none, 1 no orgasm, 2 orgasm
    private int intercourseMode;
    private int intimateCount;
    // levels 0..4: 1 dry, 2 sticky, 3 creamy, 4 watery, 5 egg white, 6 cervical position,
    // 7 cervical texture, 8 cervix
    private int[] cmLevels = new int[8];
    // "category:level", "0:0" = none
    private String lastCMInput = "0:0";
    // cm, 0 = none
    private double height;
    // [{"id":long,"pill_name":String}], or "" when empty
    private String pillJson = "";

    // set by DatabaseUtils on timeline and search results
    private int periodType;
    private boolean periodRecord;

    public NoteCompat() {
    }

    public NoteCompat(int id, int uid, long date, boolean intimate, String note, String pill, double temperature,
                      double weight, String symptoms, String moods, String temp1) {
        this.id = id;
        this.uid = uid;
        this.date = date;
        this.originalDate = date;
        this.intimate = intimate;
        this.note = note == null ? "" : note;
        this.pill = pill == null ? "" : pill;
        this.temperature = temperature;
        this.weight = weight;
        this.symptoms = symptoms == null ? "" : symptoms;
        this.moods = moods == null ? "" : moods;
        setTempJson(temp1);
    }

    /**
     * Reads the temp1 JSON. A date_str key moves the note to that day. Text that is not a JSON
     * object leaves the extra fields unchanged.
     */
    public void setTempJson(String temp1) {
        this.tempJson = temp1 == null ? "" : temp1;
        if (!tempJson.startsWith("{")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(tempJson);
            String str = json.optString("date_str", "");
            if (!str.equals("")) {
                date = AppSettings.DateUtils.parseDate(str);
            }
            ovulationTestResult = json.optInt("ovulation_test", 0);
            fertilityTest = json.optInt("fertility_test", 0);
            pregnancyTest = json.optInt("pregnancy_test", 0);
            lastTestInput = json.optString("last_test_input", "0:0");
            intercourseMode = json.optInt("organsm", 0);
            intimateCount = json.optInt("intimate_count", 0);
            for (int i = 0; i < cmLevels.length; i++) {
                cmLevels[i] = json.optInt("cm_level" + (i + 1), 0);
            }
            lastCMInput = json.optString("last_cm_input", "0:0");
            height = json.optDouble("height", 0);
            pillJson = json.optString("pill_json", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the extra fields into the temp1 JSON, keeping keys of the stored text that are not
     * written here.
     */
    public String getTempJson() {
        JSONObject json = null;
        if (tempJson.startsWith("{")) {
            try {
                json = new JSONObject(tempJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("date_str", AppSettings.DateUtils.formatDate(date));
            // The key is present only with a result: the timeline and the search find test days
            // by the key alone.
            if (ovulationTestResult != 0) {
                json.put("ovulation_test", ovulationTestResult);
            } else {
                json.remove("ovulation_test");
            }
            json.put("fertility_test", fertilityTest);
            json.put("pregnancy_test", pregnancyTest);
            json.put("last_test_input", lastTestInput);
            json.put("organsm", intercourseMode);
            json.put("intimate_count", intimateCount);
            for (int i = 0; i < cmLevels.length; i++) {
                json.put("cm_level" + (i + 1), cmLevels[i]);
            }
            json.put("last_cm_input", lastCMInput);
            json.put("height", height);
            json.put("pill_json", pillJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tempJson = json.toString();
        return tempJson;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setOriginalDate(long originalDate) {
        this.originalDate = originalDate;
    }

    /**
     * True when the day came from temp1's date_str and differs from the stored date column.
     */
    public boolean isDerived() {
        return date != originalDate;
    }

    public boolean isIntimate() {
        return intimate;
    }

    public void setIntimate(boolean intimate) {
        this.intimate = intimate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note == null ? "" : note;
    }

    public boolean hasNote() {
        return !note.equals("");
    }

    public String getPills() {
        return pill;
    }

    public void setPill(String pill) {
        this.pill = pill == null ? "" : pill;
    }

    /**
     * The taken pill names as a new list, trimmed, empty names left out.
     */
    public ArrayList<String> getPillNames() {
        ArrayList<String> names = new ArrayList<>();
        for (String name : pill.split(",")) {
            if (!name.trim().equals("")) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public void setPillJson(String pillJson) {
        this.pillJson = pillJson == null ? "" : pillJson;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms == null ? "" : symptoms;
    }

    public String getMoods() {
        return moods;
    }

    public void setMoods(String moods) {
        this.moods = moods == null ? "" : moods;
    }

    /**
     * True when the day holds any record: text, pills, intercourse, moods, symptoms, temperature,
     * weight or a test result.
     */
    public boolean hasContent() {
        return !note.equals("") || !pill.equals("") || intimate
                || !(moods.equals("") || moods.equals("#")) || !symptoms.equals("")
                || temperature > 0 || weight > 0
                || ovulationTestResult != 0 || fertilityTest != 0 || pregnancyTest != 0;
    }

    public int getOvulationTestResult() {
        return ovulationTestResult;
    }

    public void setOvulationTestResult(int ovulationTestResult) {
        this.ovulationTestResult = ovulationTestResult;
    }

    public int getFertilityTest() {
        return fertilityTest;
    }

    public void setFertilityTest(int fertilityTest) {
        this.fertilityTest = fertilityTest;
    }

    public int getPregnancyTest() {
        return pregnancyTest;
    }

    public void setPregnancyTest(int pregnancyTest) {
        this.pregnancyTest = pregnancyTest;
    }

    public String getLastTestInput() {
        return lastTestInput;
    }

    public void setLastTestInput(String lastTestInput) {
        this.lastTestInput = lastTestInput == null ? "0:0" : lastTestInput;
    }

    public int getIntercourseMode() {
        return intercourseMode;
    }

    public void setIntercourseMode(int intercourseMode) {
        this.intercourseMode = intercourseMode;
    }

    public int getIntimateCount() {
        return intimateCount;
    }

    public void setIntimateCount(int intimateCount) {
        this.intimateCount = intimateCount;
    }

    public int getCmLevel1() {
        return cmLevels[0];
    }

    public void setCmLevel1(int level) {
        cmLevels[0] = level;
    }

    public int getCmLevel2() {
        return cmLevels[1];
    }

    public void setCmLevel2(int level) {
        cmLevels[1] = level;
    }

    public int getCmLevel3() {
        return cmLevels[2];
    }

    public void setCmLevel3(int level) {
        cmLevels[2] = level;
    }

    public int getCmLevel4() {
        return cmLevels[3];
    }

    public void setCmLevel4(int level) {
        cmLevels[3] = level;
    }

    public int getCmLevel5() {
        return cmLevels[4];
    }

    public void setCmLevel5(int level) {
        cmLevels[4] = level;
    }

    public int getCmLevel6() {
        return cmLevels[5];
    }

    public void setCmLevel6(int level) {
        cmLevels[5] = level;
    }

    public int getCmLevel7() {
        return cmLevels[6];
    }

    public void setCmLevel7(int level) {
        cmLevels[6] = level;
    }

    public int getCmLevel8() {
        return cmLevels[7];
    }

    public void setCmLevel8(int level) {
        cmLevels[7] = level;
    }

    /**
     * The cervical mucus levels 1 to 5 as "l1,l2,l3,l4,l5", the form screens hand back in the
     * result extra "cervicalFluid".
     */
    public String getCervicalFluid() {
        return cmLevels[0] + "," + cmLevels[1] + "," + cmLevels[2] + "," + cmLevels[3] + "," + cmLevels[4];
    }

    public void setCervicalFluid(String cervicalFluid) {
        if (cervicalFluid == null) {
            return;
        }
        String[] levels = cervicalFluid.split(",");
        for (int i = 0; i < levels.length && i < 5; i++) {
            try {
                cmLevels[i] = Integer.parseInt(levels[i].trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public String getLastCMInput() {
        return lastCMInput;
    }

    public void setLastCMInput(String lastCMInput) {
        this.lastCMInput = lastCMInput == null ? "0:0" : lastCMInput;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }


    public void setPeriodRecord(boolean periodRecord) {
        this.periodRecord = periodRecord;
    }
}
