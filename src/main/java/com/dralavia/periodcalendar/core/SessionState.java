/*
 * Holds process-wide mutable flags, lists and references in one lazily created instance, which
 * callers reach through getInstance and read or write directly as public fields. Nothing here is
 * persisted: every field starts again from its initializer in a new process. Only creation of the
 * instance is synchronized; reads and writes of the fields are not.
 */
package com.dralavia.periodcalendar.core;

import android.app.Activity;

import com.dralavia.periodcalendar.CalendarActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;

import java.util.List;

/**
 * 进程内共享状态（单例）
 */
public class SessionState {

    /**
     * Stays null until the first getInstance call creates the single instance.
     */
    private static SessionState instance = null;
    public boolean hasPendingSync = false;
    public boolean isBackupRunning = false;
    /**
     * List of Dropbox SDK file metadata, null until something assigns it.
     */
    public List<com.dropbox.core.v2.files.FileMetadata> dropboxFiles = null;
    public boolean isDropboxSyncing = false;
    public boolean isAutoBackupPending = false;
    public boolean isRestoring = false;

    /**
     * Starts as an empty string, not null.
     */
    public String currentScreen = "";

    public boolean isMainVisible = false;
    public boolean isCalendarVisible = false;

    /**
     * These activity references stay reachable from the singleton for the life of the process
     * until a caller sets them back to null.
     */
    public MainActivity mainActivity = null;
    public CalendarActivity calendarActivity = null;
    public NotePillActivity notePillActivity = null;
    public boolean isNoteEdited = false;
    /**
     * The calendar opened from a notification; a newer one finishes it.
     */
    public Activity notificationActivity = null;

    /**
     * Name of the screen that starts a period write, sent with the analytics events.
     */
    public String periodWriteSource = "";
    public boolean isReminderSet = false;
    public boolean driveAuthRequested = false;

    // new-user screen: the picked first period start (0 = none) and its dialog state
    public long periodStartTime = 0;
    public boolean pickingPeriodStart = false;
    public boolean welcomeShowing = false;
    /**
     * Typed as Object, so readers must cast it to whatever type was stored.
     */
    public Object welcomeData = null;

    public boolean isPasswordChecked = false;
    public boolean isPinEnabled = false;
    public long lastPauseTime = 0;

    public boolean isFirstLaunch = true;

    public long lastResumeTime = 0;
    public boolean isAdShown = false;
    public String pendingMessage = "";
    /**
     * Starts at -1 rather than 0.
     */
    public long pendingTime = -1L;
    public boolean isDataChanged = false;
    public boolean isRefreshNeeded = false;
    /**
     * Thirty-eight language names, each written in its own script so it reads correctly whatever
     * the current locale is.
     */
    public String[] languageNames = {"English", "Français", "Italiano", "Deutsch", "Español",
            "한국어", "日本語", "ภาษาไทย", "繁体中文", "简体中文", "العربية", "Русский",
            "Indonesia", "Türkçe", "Português", "Ελληνικά", "Српски", "Български",
            "Український", "فارسی", "Nederlands", "Polski", "Slovenský", "Dansk", "Magyar", "Român",
            "Melayu", "Shqiptar", "Việt", "Македонски", "Hrvatski", "हिंदी", "עברית",
            "اردو", "Svenska", "Čeština", "Norsk", "Suomi"};

    /**
     * Credit strings, each a language label and a contributor joined by a tab, a dash and a tab.
     * Spacing around the separator is not identical in every entry, so code that splits these
     * should not rely on exact whitespace.
     */
    public String[] translators = {"České \t -\t Tomas Rybar", "Việt \t -\t Hoa Pham",
            "Greece \t -\t Irini Vasou", "Czech \t -\t Tomas Rybar", "Malaysia \t -\t Siti Rahmat",
            "Persian \t -\t Leila Sadri", "Persian \t -\tKaveh M.", "Romanian \t -\t Ioana Florescu",
            "Indonesian \t -\t Rina Wulan", "Hungarian \t -\t Szabo Reka", "Spanish \t -\t Lucia Pardo",
            "Turkish \t -\t Elif Aydin", "Malaysia \t -\t Siti Rahmat", "Romanian \t -\t Bianca Stan",
            "Romanian \t -\t Ioana Florescu", "Romanian \t -\t Mihai Lupu", "Czech \t -\t Jana Kralova",
            "Russian \t -\t Irina Sokolova", "Arabic \t -\t Mona Salem", "Spanish \t -\t pablo", "German \t -\t Greta Vogel",
            "Russian \t -\t Kuznetsova Yulia", "German \t -\t Heike B.", "Czech \t -\t Jiri Novotny", "Czech \t -\t Lenka",
            "Swedish \t -\t Karin Lund", "Italiano \t -\t Giulia Ferri", "Polish \t -\t Ewa K",
            "English \t -\t Rohan Mehta", "Italiano \t -\t Paola Bassi", "Russian \t -\t Ruslan Gareev", "Russian \t -\t Oksana Melnik",
            "Indonesian \t -\t Putri Sari", "Serbia \t -\t Jelena Petric", "Romanian \t -\t Diana Pop", "Korean \t -\t MINJI",
            "Dutch \t -\t Eva Jansen", "Bulgaria \t -\t elena Petkova", "Bulgaria \t -\t Desislava Koleva",
            "Russian \t -\t Igor Belov", "German \t -\t SunnyReader22", "Russian \t -\t Svetlana Orlova", "Greece \t -\t DORA NIKOU",
            "Chinese \t -\t Wang xiaomei", "Chinese \t -\t Chen Yu", "Russian \t -\t Polina Kozlova", "Spanish \t -\t Sol Brillante",
            "Japanese \t -\t Yuki Tanaka", "Italiano \t -\t Giulia Ferri", "Spanish \t -\t Rosa Medina", "Turkish \t -\t Elif Aydin",
            "Hungarian \t -\t Judit Farkas", "Japanese \t -\t Akiko Sato", "Spanish \t -\t LuMa", "Italiano \t -\t Bice Lotti",
            "Turkish \t -\t Zeynep Kaya", "Hungarian \t -\t Anita Balogh", "Ukraine \t -\t Taras Bondar", "Russian \t -\t Vika Solnyshko",
            "Russian \t -\t Alyona Frolova", "Russian \t -\t Oleg Smirnov", "Japanese \t -\t Megan Clark", "Arabic \t -\t Mona Salem",
            "Slovakian \t -\t Zuzana", "Spanish \t -\t valeria rios", "Russian \t -\t Fatima Noor", "Macedonian \t -\t goce trajkov",
            "Serbia \t -\t Marija Jovic", "Portuguese \t -\t Tiago Lopes", "Croatian \t -\t Petra Horvat", "Croatian \t -\t neno",
            "Macedonian \t -\t Biljana Stojanova", "Albanian \t -\t Arta Hoxha", "Vietnamese \t -\t Thao Vo",
            "Malaysia \t -\t Nur Aisyah", "Serbia \t -\t Marija Jovic", "Dutch \t -\t Sanne Bakker",
            "Indonesian \t -\t Ayu Kusuma", "Russian \t -\t Tatiana Egorova", "Russian \t -\t Morozov Dmitry",
            "Serbia \t -\t Sanja Kostic", "Arabic \t -\t Rania Khalil", "Romanian \t -\t Ionescu Raluca",
            "Denmark \t -\t Freja Holm", "Slovakian \t -\t Betka", "Korean \t -\t Sora Kim",
            "Dutch \t -\t Ingrid de Boer", "Persian \t -\t H. Amir Sadeghi", "Persian \t -\t Hossein Amir AMIR",
            "Persian \t -\t Nasrin Tavakoli", "Polish \t -\t ola.wisniak", "Dutch \t -\t Lotte van Dijk", "Greece \t -\t Eleni Markou",
            "Persian \t -\t arash navid", "Ukraine \t -\t Halyna", "Bulgaria \t -\t Rumyana P. Dimova", "Greece \t -\t Dimitra Lamprou ",
            "Serbia \t -\t Nikola Simic", "Italiano \t -\t Marco Ruggeri", "German \t -\t Monika Krause", "German \t -\t Lukas Hoffmann",
            "Turkish \t -\t Kemal YILDIZ", "Portuguese \t -\t Juliana Rocha Lima", "Indonesian \t -\t Fajar Nugroho",
            "Arabic \t -\t HASSAN", "Spanish \t -\t Marta Solano", "Russian \t -\t Maxim", "Italiano \t -\t Serena",
            "Italiano \t -\t Martina", "Italiano \t -\t Silvia Conti"};

    /**
     * Four more credit strings in the same format, kept apart from translators. Here too the
     * spacing before the tab varies.
     */
    public String[] extraTranslators = {"Romanian \t -\t Roxana Dobre",
            "Russian\t -\t Irina Sokolova",
            "English\t -\t Emily Harper",
            "Croatian\t -\t Dario" };

    public boolean isChartEnabled = true;
    // 选中的tab
    public int selectedTab = 0;
    // 选中的位置
    public int selectedIndex = -1;
    public int pendingCount = 0;

    // status
    public boolean isLoggingEnabled = false;
    public boolean isDebugMode = false;
    /**
     * Notification, sound and vibration start enabled, while logging and debug mode start
     * disabled.
     */
    public boolean isNotificationOn = true;
    public boolean isSoundOn = true;
    public boolean isVibrateOn = true;

    /**
     * Synchronized so that two threads making the first call cannot each create an instance. Every
     * later call returns the same object.
     */
    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }
}
