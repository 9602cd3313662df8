package com.norlevio.rbn_iptv;

public final class R
{
    private R() {
    }
    
    public static final class anim
    {
        public static int blink = 2130771980;
        public static int glow_pulse = 2130771998;
        public static int live_pulse = 2130772003;
        public static int logo_flicker = 2130772004;
        public static int logo_glow = 2130772005;
        public static int logo_intro_scale = 2130772006;
        public static int logo_pulse = 2130772007;
        public static int logo_shine = 2130772008;
        public static int slide_in_left = 2130772020;
        
        private anim() {
        }
    }
    
    public static final class color
    {
        public static int black = 2131099681;
        public static int purple_200 = 2131100416;
        public static int purple_500 = 2131100417;
        public static int purple_700 = 2131100418;
        public static int teal_200 = 2131100431;
        public static int teal_700 = 2131100432;
        public static int white = 2131100435;
        
        private color() {
        }
    }
    
    public static final class drawable
    {
        public static int banner = 2131230842;
        public static int bg_account_dialog = 2131230843;
        public static int bg_activation_glass = 2131230844;
        public static int bg_activation_gradient = 2131230845;
        public static int bg_blue_button = 2131230846;
        public static int bg_blue_tvcategory = 2131230847;
        public static int bg_blue_tvcategory1 = 2131230848;
        public static int bg_blue_tvcategory2 = 2131230849;
        public static int bg_blur_rbn = 2131230850;
        public static int bg_brand_glass = 2131230851;
        public static int bg_card = 2131230852;
        public static int bg_card_selector = 2131230853;
        public static int bg_category = 2131230854;
        public static int bg_category_chip = 2131230855;
        public static int bg_category_focus = 2131230856;
        public static int bg_category_normal = 2131230857;
        public static int bg_category_selected = 2131230858;
        public static int bg_category_selector = 2131230859;
        public static int bg_channel_card = 2131230860;
        public static int bg_circle_button = 2131230861;
        public static int bg_dashboard = 2131230862;
        public static int bg_dashboard_card = 2131230863;
        public static int bg_device_limit = 2131230864;
        public static int bg_feature_gradient = 2131230865;
        public static int bg_focus_border = 2131230866;
        public static int bg_glass_control = 2131230867;
        public static int bg_glass_dashboard_card = 2131230868;
        public static int bg_glass_dialog = 2131230869;
        public static int bg_glass_panel = 2131230870;
        public static int bg_glass_sidebar = 2131230871;
        public static int bg_glow_play = 2131230872;
        public static int bg_gradient_overlay = 2131230873;
        public static int bg_green_button = 2131230874;
        public static int bg_icon_selector = 2131230875;
        public static int bg_logo_box = 2131230876;
        public static int bg_main = 2131230877;
        public static int bg_message_dialog = 2131230878;
        public static int bg_movie_overlay = 2131230879;
        public static int bg_option_item = 2131230880;
        public static int bg_play_button = 2131230881;
        public static int bg_play_gradient = 2131230882;
        public static int bg_player_button = 2131230883;
        public static int bg_player_dialog = 2131230884;
        public static int bg_player_glass = 2131230885;
        public static int bg_purple_button = 2131230886;
        public static int bg_refresh_toast = 2131230887;
        public static int bg_search = 2131230888;
        public static int bg_search_box = 2131230889;
        public static int bg_search_chip = 2131230890;
        public static int bg_search_focus = 2131230891;
        public static int bg_search_glass = 2131230892;
        public static int bg_search_item = 2131230893;
        public static int bg_season_focus = 2131230894;
        public static int bg_season_normal = 2131230895;
        public static int bg_season_selected = 2131230896;
        public static int bg_update_dialog = 2131230897;
        public static int bg_update_later = 2131230898;
        public static int bg_update_now = 2131230899;
        public static int bottom_gradient = 2131230900;
        public static int btn_later_selector = 2131230905;
        public static int btn_update_selector = 2131230910;
        public static int channel_drawer_selector = 2131230911;
        public static int company_badge = 2131230912;
        public static int custom_progress = 2131230913;
        public static int custom_thumb = 2131230914;
        public static int dialog_item_selector = 2131230920;
        public static int drawer_bg = 2131230921;
        public static int featured_gradient = 2131231003;
        public static int featured_overlay = 2131231004;
        public static int focus_bg = 2131231005;
        public static int focus_button = 2131231006;
        public static int focus_glow = 2131231007;
        public static int glow_line = 2131231008;
        public static int hero_left_gradient = 2131231009;
        public static int ic_account = 2131231010;
        public static int ic_activation = 2131231011;
        public static int ic_favorite = 2131231021;
        public static int ic_language = 2131231023;
        public static int ic_launcher_background = 2131231024;
        public static int ic_launcher_foreground = 2131231025;
        public static int ic_media_ff = 2131231029;
        public static int ic_media_play = 2131231030;
        public static int ic_media_rew = 2131231031;
        public static int ic_refresh = 2131231036;
        public static int ic_search = 2131231037;
        public static int ic_volume = 2131231039;
        public static int intro_background = 2131231041;
        public static int intro_glow_bg = 2131231042;
        public static int intro_space_bg = 2131231043;
        public static int iptv = 2131231044;
        public static int light_rays = 2131231045;
        public static int live_badge_bg = 2131231046;
        public static int livetv = 2131231047;
        public static int logo_bg = 2131231048;
        public static int logo_glow_bg = 2131231049;
        public static int logo_premium_glow = 2131231050;
        public static int logo_shine_bg = 2131231051;
        public static int movies = 2131231149;
        public static int neon_blue = 2131231188;
        public static int neon_red = 2131231189;
        public static int nextv = 2131231190;
        public static int outline_play_arrow_24 = 2131231204;
        public static int overlay_bg = 2131231205;
        public static int particle_bg = 2131231206;
        public static int particle_star = 2131231207;
        public static int play_button = 2131231208;
        public static int play_button_bg = 2131231209;
        public static int player_button_bg = 2131231210;
        public static int poster_frame = 2131231211;
        public static int poster_glow = 2131231212;
        public static int poster_shadow = 2131231213;
        public static int premium_logo_glow = 2131231214;
        public static int rbn_gif = 2131231215;
        public static int rbn_logo = 2131231216;
        public static int rbn_logo1 = 2131231217;
        public static int round_icon_bg = 2131231218;
        public static int seekbar_progress = 2131231219;
        public static int seekbar_thumb = 2131231220;
        public static int selector_sidebar_item = 2131231221;
        public static int series = 2131231222;
        public static int sidebar_item_selector = 2131231223;
        public static int space_glow = 2131231224;
        public static int top_gradient = 2131231228;
        public static int volume = 2131231229;
        
        private drawable() {
        }
    }
    
    public static final class id
    {
        public static int appTitle = 2131361874;
        public static int backgroundPoster = 2131361884;
        public static int bgGlow = 2131361891;
        public static int bottomBorder = 2131361894;
        public static int bottomOverlay = 2131361895;
        public static int brandContainer = 2131361900;
        public static int btnAccount = 2131361901;
        public static int btnAll = 2131361902;
        public static int btnAudio = 2131361903;
        public static int btnClose = 2131361904;
        public static int btnCloseDialog = 2131361905;
        public static int btnExit = 2131361906;
        public static int btnLater = 2131361907;
        public static int btnLive = 2131361908;
        public static int btnLogout = 2131361909;
        public static int btnMovie = 2131361910;
        public static int btnMovies = 2131361911;
        public static int btnRefresh = 2131361912;
        public static int btnSearch = 2131361913;
        public static int btnSeries = 2131361914;
        public static int btnUpdate = 2131361915;
        public static int btnWebsite = 2131361916;
        public static int categoryRecycler = 2131361923;
        public static int channelDrawer = 2131361932;
        public static int channelName = 2131361933;
        public static int channelRecycler = 2131361934;
        public static int controlBar = 2131361953;
        public static int dashboardCards = 2131361962;
        public static int dialogContainer = 2131361975;
        public static int edtSearch = 2131362001;
        public static int epgProgress = 2131362010;
        public static int exo_controller = 2131362022;
        public static int exo_ffwd = 2131362029;
        public static int exo_play_pause = 2131362043;
        public static int exo_progress = 2131362047;
        public static int exo_rew = 2131362050;
        public static int favBtn = 2131362066;
        public static int featuredContainer = 2131362067;
        public static int focusBorder = 2131362083;
        public static int heroContent = 2131362099;
        public static int imgArrow = 2131362113;
        public static int imgBackdrop = 2131362114;
        public static int imgBanner = 2131362115;
        public static int imgBannerBlur = 2131362116;
        public static int imgBgLogo = 2131362117;
        public static int imgChannel = 2131362118;
        public static int imgChannelLogo = 2131362119;
        public static int imgFavorite = 2131362120;
        public static int imgLogo = 2131362121;
        public static int imgPoster = 2131362122;
        public static int imgZapLogo = 2131362123;
        public static int infoPanel = 2131362128;
        public static int layoutRating = 2131362138;
        public static int leftBorder = 2131362140;
        public static int lightRays = 2131362143;
        public static int listDrawerChannels = 2131362147;
        public static int listOptions = 2131362149;
        public static int listRecentChannels = 2131362150;
        public static int liveBadge = 2131362152;
        public static int logo = 2131362153;
        public static int name = 2131362217;
        public static int ottSeekBar = 2131362254;
        public static int particleContainer = 2131362264;
        public static int playBtn = 2131362271;
        public static int playerView = 2131362272;
        public static int poster = 2131362276;
        public static int posterGlow = 2131362277;
        public static int previewContainer = 2131362279;
        public static int previewLoading = 2131362280;
        public static int progressBar = 2131362281;
        public static int recyclerCategories = 2131362287;
        public static int recyclerChannels = 2131362288;
        public static int recyclerEpisodes = 2131362289;
        public static int recyclerOptions = 2131362290;
        public static int recyclerSearch = 2131362291;
        public static int recyclerSeasons = 2131362292;
        public static int rightBorder = 2131362298;
        public static int root = 2131362302;
        public static int settingsList = 2131362328;
        public static int sidebarContainer = 2131362335;
        public static int sidebarList = 2131362336;
        public static int swipeRefresh = 2131362373;
        public static int title = 2131362406;
        public static int topBar = 2131362411;
        public static int topBorder = 2131362412;
        public static int topButtons = 2131362413;
        public static int tvCompanyName = 2131362427;
        public static int txtAccApp = 2131362428;
        public static int txtAccExpiry = 2131362429;
        public static int txtAccUser = 2131362430;
        public static int txtAudioMode = 2131362431;
        public static int txtBadge = 2131362432;
        public static int txtBannerTitle = 2131362433;
        public static int txtCategory = 2131362434;
        public static int txtCategoryName = 2131362435;
        public static int txtChannel = 2131362436;
        public static int txtChannelDrawer = 2131362437;
        public static int txtChannelName = 2131362438;
        public static int txtChannelNumber = 2131362439;
        public static int txtCode = 2131362440;
        public static int txtCompany = 2131362441;
        public static int txtCount = 2131362442;
        public static int txtCurrentTime = 2131362443;
        public static int txtDateTime = 2131362444;
        public static int txtDescription = 2131362445;
        public static int txtDialogTitle = 2131362446;
        public static int txtDuration = 2131362447;
        public static int txtEmpty = 2131362448;
        public static int txtEpisode = 2131362449;
        public static int txtExpiry = 2131362450;
        public static int txtFeaturedInfo = 2131362451;
        public static int txtFeaturedPlay = 2131362452;
        public static int txtFeaturedTitle = 2131362453;
        public static int txtGenre = 2131362454;
        public static int txtHeader = 2131362455;
        public static int txtLimitMessage = 2131362456;
        public static int txtLiveCount = 2131362457;
        public static int txtMessage = 2131362458;
        public static int txtMovieCount = 2131362459;
        public static int txtNext = 2131362460;
        public static int txtNow = 2131362461;
        public static int txtNumber = 2131362462;
        public static int txtOption = 2131362463;
        public static int txtOverlay = 2131362464;
        public static int txtOverview = 2131362465;
        public static int txtPercent = 2131362466;
        public static int txtProgram = 2131362467;
        public static int txtRating = 2131362468;
        public static int txtRegistered = 2131362469;
        public static int txtRemaining = 2131362470;
        public static int txtResultCount = 2131362471;
        public static int txtSeason = 2131362472;
        public static int txtSeriesCount = 2131362473;
        public static int txtSize = 2131362474;
        public static int txtSpeed = 2131362475;
        public static int txtStatus = 2131362476;
        public static int txtTagline = 2131362477;
        public static int txtTimer = 2131362478;
        public static int txtTitle = 2131362479;
        public static int txtToast = 2131362480;
        public static int txtToastMessage = 2131362481;
        public static int txtTopTooltip = 2131362482;
        public static int txtTotalTime = 2131362483;
        public static int txtType = 2131362484;
        public static int txtUser = 2131362485;
        public static int txtZapChannel = 2131362486;
        public static int txtZapProgram = 2131362487;
        public static int zapOverlay = 2131362514;
        
        private id() {
        }
    }
    
    public static final class layout
    {
        public static int activity_activation = 2131558428;
        public static int activity_content = 2131558429;
        public static int activity_dashboard = 2131558430;
        public static int activity_dashboard_mobile = 2131558431;
        public static int activity_global_search = 2131558432;
        public static int activity_intro = 2131558433;
        public static int activity_live_mobile = 2131558434;
        public static int activity_live_tv = 2131558435;
        public static int activity_movie_details = 2131558436;
        public static int activity_movies = 2131558437;
        public static int activity_movies_mobile = 2131558438;
        public static int activity_player = 2131558439;
        public static int activity_search = 2131558440;
        public static int activity_series = 2131558441;
        public static int activity_series_details = 2131558442;
        public static int activity_series_details_mobile = 2131558443;
        public static int activity_series_mobile = 2131558444;
        public static int activity_settings = 2131558445;
        public static int activity_xtream = 2131558446;
        public static int custom_controller = 2131558447;
        public static int custom_player_toast = 2131558449;
        public static int custom_refresh_toast = 2131558450;
        public static int dialog_account = 2131558466;
        public static int dialog_device_limit = 2131558467;
        public static int dialog_download_progress = 2131558468;
        public static int dialog_login_failed = 2131558469;
        public static int dialog_message = 2131558470;
        public static int dialog_movie_options = 2131558471;
        public static int dialog_player_options = 2131558472;
        public static int dialog_recent_channels = 2131558473;
        public static int dialog_search_glass = 2131558474;
        public static int dialog_search_glass_mobile = 2131558475;
        public static int dialog_tv_sidebar = 2131558476;
        public static int dialog_update = 2131558477;
        public static int item_category_mobile = 2131558490;
        public static int item_category_row = 2131558491;
        public static int item_channel = 2131558492;
        public static int item_channel_drawer = 2131558493;
        public static int item_channel_mobile = 2131558494;
        public static int item_episode = 2131558495;
        public static int item_movie = 2131558496;
        public static int item_movie_mobile = 2131558497;
        public static int item_movie_option = 2131558498;
        public static int item_player_option = 2131558499;
        public static int item_recent_channel = 2131558500;
        public static int item_search_header = 2131558501;
        public static int item_search_result = 2131558502;
        public static int item_search_row = 2131558503;
        public static int item_season = 2131558504;
        public static int item_season_mobile = 2131558505;
        public static int item_series = 2131558506;
        public static int item_series_mobile = 2131558507;
        public static int item_sidebar_option = 2131558508;
        
        private layout() {
        }
    }
    
    public static final class mipmap
    {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        
        private mipmap() {
        }
    }
    
    public static final class raw
    {
        public static int dashboard_music = 2131820544;
        public static int intro_rbn = 2131820545;
        public static int registration_music = 2131820546;
        
        private raw() {
        }
    }
    
    public static final class string
    {
        public static int Language = 2131886080;
        public static int _0_channels = 2131886081;
        public static int _105 = 2131886082;
        public static int account = 2131886110;
        public static int all_channels = 2131886111;
        public static int all_movies = 2131886112;
        public static int app_name = 2131886114;
        public static int audio = 2131886116;
        public static int category_with_count = 2131886130;
        public static int current_program = 2131886135;
        public static int expiry = 2131886208;
        public static int forward = 2131886212;
        public static int live = 2131886216;
        public static int live_tv = 2131886217;
        public static int loading = 2131886218;
        public static int logout = 2131886219;
        public static int movies = 2131886264;
        public static int next = 2131886327;
        public static int now = 2131886328;
        public static int play_pause = 2131886334;
        public static int raj_broadband_network = 2131886335;
        public static int rbn = 2131886336;
        public static int refresh = 2131886337;
        public static int results = 2131886338;
        public static int rewind = 2131886339;
        public static int search = 2131886340;
        public static int search_channel = 2131886341;
        public static int search_channels = 2131886342;
        public static int search_channels_movies_series = 2131886343;
        public static int search_iptv = 2131886344;
        public static int sony_hd = 2131886351;
        public static int starplus_hd = 2131886352;
        public static int tooltip = 2131886354;
        public static int welcome = 2131886355;
        public static int zap_channel_info = 2131886356;
        
        private string() {
        }
    }
    
    public static final class style
    {
        public static int TransparentDialog = 2131952395;
        public static int TransparentSettingsTheme = 2131952396;
        public static int dashboardCard = 2131952781;
        public static int dashboardText = 2131952782;
        
        private style() {
        }
    }
    
    public static final class xml
    {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;
        public static int provider_paths = 2132082691;
        
        private xml() {
        }
    }
}
