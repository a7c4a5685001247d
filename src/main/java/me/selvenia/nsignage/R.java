package me.selvenia.nsignage;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f060019;
    public static int background = 0x7f06001e;
    public static int black = 0x7f060023;
    public static int ic_launcher_background = 0x7f060069;
    public static int selvenia_primary = 0x7f0602fa;
    public static int primary = 0x7f0602fb;
    public static int primary_dark = 0x7f0602fc;
    public static int purple_200 = 0x7f060305;
    public static int purple_500 = 0x7f060306;
    public static int purple_700 = 0x7f060307;
    public static int status_green = 0x7f06030e;
    public static int status_red = 0x7f06030f;
    public static int status_yellow = 0x7f060310;
    public static int teal_200 = 0x7f060317;
    public static int teal_700 = 0x7f060318;
    public static int text_primary = 0x7f060319;
    public static int text_secondary = 0x7f06031a;
    public static int white = 0x7f06031d;
  }

  public static final class dimen {
    private dimen() {}

    public static int initial_loading_code_margin_top = 0x7f0700bd;
    public static int initial_loading_code_text_size = 0x7f0700be;
    public static int initial_loading_details_margin_top = 0x7f0700bf;
    public static int initial_loading_details_text_size = 0x7f0700c0;
    public static int initial_loading_logo_height = 0x7f0700c1;
    public static int initial_loading_progress_margin_top = 0x7f0700c2;
    public static int initial_loading_progress_width = 0x7f0700c3;
    public static int initial_loading_status_margin_top = 0x7f0700c4;
    public static int initial_loading_status_text_size = 0x7f0700c5;
    public static int initial_loading_vertical_inset = 0x7f0700c6;
    public static int status_indicator_margin = 0x7f070348;
    public static int status_indicator_size = 0x7f070349;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800e1;
    public static int ic_launcher_foreground = 0x7f0800e2;
    public static int n_logo = 0x7f080126;
  }

  public static final class id {
    private id() {}

    public static int centerContainer = 0x7f0a005b;
    public static int centerContainerHost = 0x7f0a005c;
    public static int connectionStatusIndicator = 0x7f0a006e;
    public static int contentUpdateProgressBar = 0x7f0a0072;
    public static int downloadDetailsTextView = 0x7f0a008d;
    public static int downloadProgressBar = 0x7f0a008e;
    public static int exoplayer_view = 0x7f0a00d8;
    public static int imageView = 0x7f0a0102;
    public static int logoImageView = 0x7f0a0116;
    public static int pairingCodeTextView = 0x7f0a0174;
    public static int playerView = 0x7f0a0180;
    public static int secondaryTemplateContainer = 0x7f0a01a6;
    public static int secondary_exoplayer_view = 0x7f0a01a7;
    public static int statusMessageTextView = 0x7f0a01c8;
    public static int templateContainer = 0x7f0a01dc;
    public static int updateProgressBar = 0x7f0a0205;
    public static int updateStatusText = 0x7f0a0206;
    public static int versionTextView = 0x7f0a0208;
  }

  public static final class layout {
    private layout() {}

    public static int activity_initialloading = 0x7f0d001c;
    public static int activity_main = 0x7f0d001d;
    public static int activity_update = 0x7f0d001e;
    public static int secondary_presentation = 0x7f0d0074;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_round = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001c;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f12002f;
    public static int gcm_defaultSenderId = 0x7f12006a;
    public static int google_api_key = 0x7f12006b;
    public static int google_app_id = 0x7f12006c;
    public static int google_crash_reporting_api_key = 0x7f12006d;
    public static int google_storage_bucket = 0x7f12006e;
    public static int project_id = 0x7f1200db;
  }

  public static final class style {
    private style() {}

    public static int Theme_NSignage = 0x7f130294;
    public static int Theme_NSignage_NoActionBar = 0x7f130295;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;
  }
}
