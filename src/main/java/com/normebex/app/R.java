package com.normebex.app;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int provider_paths = 2131886080;

        private xml() {
        }
    }

    public static final class anim {
        public static int pull_in = 2130772012;
        public static int pull_out = 2130772013;

        private anim() {
        }
    }

    public static final class dimen {
        public static int circle_size = 2131099733;
        public static int divider = 2131099793;
        public static int icon_size = 2131099804;
        public static int image_size = 2131099805;
        public static int margin = 2131100190;
        public static int radius = 2131100440;
        public static int text_size_dcount = 2131100445;
        public static int text_size_normebex = 2131100446;
        public static int text_size_small = 2131100447;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int alert = 2131165303;
        public static int back = 2131165306;
        public static int banner_echantillon = 2131165307;
        public static int banner_most_sell = 2131165308;
        public static int banner_sublist = 2131165309;
        public static int barcode = 2131165310;
        public static int basket = 2131165311;
        public static int basket_count = 2131165312;
        public static int blank = 2131165313;
        public static int bookmark = 2131165314;
        public static int bookmarked = 2131165315;
        public static int bottom = 2131165316;
        public static int button = 2131165325;
        public static int button_second = 2131165326;
        public static int circle_arrow = 2131165327;
        public static int circle_arrow_light = 2131165328;
        public static int circle_normebex = 2131165329;
        public static int circle_main = 2131165330;
        public static int delete = 2131165331;
        public static int edit = 2131165337;
        public static int edittext = 2131165338;
        public static int home = 2131165339;
        public static int hover = 2131165340;
        public static int icon = 2131165359;
        public static int inset = 2131165360;
        public static int like = 2131165361;
        public static int liked = 2131165362;
        public static int menu = 2131165385;
        public static int news = 2131165424;
        public static int no_basket = 2131165425;
        public static int no_list = 2131165426;
        public static int no_visit = 2131165427;
        public static int pda = 2131165441;
        public static int row = 2131165442;
        public static int search = 2131165443;
        public static int search_line = 2131165444;
        public static int shadow = 2131165445;
        public static int share = 2131165446;
        public static int showroom = 2131165447;
        public static int whatsapp = 2131165451;
        public static int white = 2131165452;

        private drawable() {
        }
    }

    public static final class string {
        public static int about = 2131689499;
        public static int add = 2131689500;
        public static int add_basket = 2131689501;
        public static int add_scan = 2131689502;
        public static int app = 2131689504;
        public static int app_brand = 2131689505;
        public static int app_name = 2131689506;
        public static int back = 2131689508;
        public static int bank_done = 2131689509;
        public static int bank_error = 2131689510;
        public static int barcode = 2131689511;
        public static int basket = 2131689512;
        public static int basket_added = 2131689513;
        public static int basket_dcount = 2131689514;
        public static int basket_des0 = 2131689515;
        public static int basket_des1 = 2131689516;
        public static int basket_list = 2131689517;
        public static int basket_name = 2131689518;
        public static int basket_num = 2131689519;
        public static int basket_postal = 2131689520;
        public static int basket_postal_code = 2131689521;
        public static int basket_price = 2131689522;
        public static int bookmark = 2131689523;
        public static int bottom_search = 2131689524;
        public static int branch = 2131689531;
        public static int can_not_add_good = 2131689539;
        public static int can_not_add_kaliteh = 2131689540;
        public static int can_send_sms = 2131689541;
        public static int cancel = 2131689542;
        public static int cancel_basket = 2131689543;
        public static int cancel_basket_des = 2131689544;
        public static int cancel_basket_des_plain = 2131689545;
        public static int canceled = 2131689546;
        public static int cdate = 2131689547;
        public static int check = 2131689551;
        public static int check_received_sms = 2131689552;
        public static int choose_des = 2131689553;
        public static int citi = 2131689554;
        public static int clock = 2131689556;
        public static int code = 2131689557;
        public static int comment = 2131689558;
        public static int contact = 2131689559;
        public static int count = 2131689560;
        public static int decrease = 2131689561;
        public static int delete_visit = 2131689562;
        public static int description = 2131689563;
        public static int discount = 2131689564;
        public static int discount_name = 2131689565;
        public static int echantillon = 2131689566;
        public static int email = 2131689567;
        public static int end_basket = 2131689568;
        public static int end_basket0 = 2131689569;
        public static int end_basket1 = 2131689570;
        public static int end_basket10 = 2131689571;
        public static int end_basket11 = 2131689572;
        public static int end_basket2 = 2131689573;
        public static int end_basket3 = 2131689574;
        public static int end_basket4 = 2131689575;
        public static int end_basket5 = 2131689576;
        public static int end_basket6 = 2131689577;
        public static int end_basket7 = 2131689578;
        public static int end_basket8 = 2131689579;
        public static int end_basket_button = 2131689580;
        public static int free = 2131689586;
        public static int good_barcode = 2131689587;
        public static int good_detail = 2131689588;
        public static int good_need = 2131689589;
        public static int good_need_done = 2131689590;
        public static int home = 2131689592;
        public static int incorrect_sms_code = 2131689594;
        public static int increase = 2131689595;
        public static int instagram = 2131689596;
        public static int invalid_user = 2131689597;
        public static int law = 2131689599;
        public static int location = 2131689600;
        public static int map0 = 2131689617;
        public static int map1 = 2131689618;
        public static int map2 = 2131689619;
        public static int map3 = 2131689620;
        public static int mellat_bank = 2131689643;
        public static int meter = 2131689644;
        public static int mobile = 2131689645;
        public static int most_sell = 2131689646;
        public static int name = 2131689709;
        public static int new_status0 = 2131689710;
        public static int new_status1 = 2131689711;
        public static int new_status2 = 2131689712;
        public static int new_status3 = 2131689713;
        public static int newest = 2131689714;
        public static int news = 2131689715;
        public static int next = 2131689716;
        public static int no_barcode = 2131689717;
        public static int no_basket = 2131689718;
        public static int no_basket_list = 2131689719;
        public static int no_bookmark = 2131689720;
        public static int no_exists = 2131689721;
        public static int no_internet = 2131689722;
        public static int no_visit = 2131689723;
        public static int num = 2131689724;
        public static int ok = 2131689725;
        public static int password = 2131689726;
        public static int pda = 2131689732;
        public static int percent = 2131689733;
        public static int percent_price = 2131689734;
        public static int postal = 2131689735;
        public static int postal_shipment = 2131689736;
        public static int price = 2131689737;
        public static int price_end_date = 2131689738;
        public static int print = 2131689739;
        public static int remained = 2131689740;
        public static int repeat_send = 2131689741;
        public static int roll_num = 2131689742;
        public static int s1 = 2131689743;
        public static int s2 = 2131689744;
        public static int saman_bank = 2131689745;
        public static int save = 2131689746;
        public static int save_data = 2131689747;
        public static int save_data_des = 2131689748;
        public static int save_data_done = 2131689749;
        public static int scan = 2131689750;
        public static int search = 2131689751;
        public static int select_branch = 2131689756;
        public static int select_postal = 2131689757;
        public static int set_mobile = 2131689758;
        public static int set_mobile_des = 2131689759;
        public static int shipment = 2131689760;
        public static int show_in_sublist = 2131689761;
        public static int signin = 2131689764;
        public static int signin_des = 2131689765;
        public static int signout = 2131689766;
        public static int signout_alert = 2131689767;
        public static int similar = 2131689768;
        public static int sms_code = 2131689769;
        public static int state = 2131689770;
        public static int sublist = 2131689772;
        public static int sublist_dcount = 2131689773;
        public static int sublist_name = 2131689774;
        public static int sum_price = 2131689775;
        public static int telegram = 2131689776;
        public static int todo = 2131689777;
        public static int url = 2131689778;
        public static int use = 2131689779;
        public static int variz = 2131689780;
        public static int variz_account = 2131689781;
        public static int variz_again = 2131689782;
        public static int variz_des = 2131689783;
        public static int variz_done = 2131689784;
        public static int variz_kind0 = 2131689785;
        public static int variz_kind1 = 2131689786;
        public static int variz_number = 2131689787;
        public static int variz_result = 2131689788;
        public static int view_basket_done = 2131689789;
        public static int visit = 2131689790;

        private string() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int hover = 2131034208;
        public static int normebex = 2131034209;
        public static int line = 2131034210;
        public static int main = 2131034624;
        public static int odd = 2131034839;
        public static int shadow = 2131034854;
        public static int transparent = 2131034863;
        public static int white = 2131034867;

        private color() {
        }
    }

    public static final class style {
        public static int activity = 2131756128;
        public static int button = 2131756129;
        public static int button_second = 2131756130;
        public static int edittext = 2131756131;
        public static int lin_setting_line = 2131756132;
        public static int list_view = 2131756133;
        public static int textview = 2131756134;
        public static int txt_setting = 2131756135;

        private style() {
        }
    }

    public static final class id {
        public static int btn_add_postal = 2131230809;
        public static int btn_add_scan = 2131230810;
        public static int btn_branch = 2131230811;
        public static int btn_callback = 2131230812;
        public static int btn_callback_second = 2131230813;
        public static int btn_cancel = 2131230814;
        public static int btn_cancel_basket = 2131230815;
        public static int btn_check = 2131230816;
        public static int btn_check_received_sms = 2131230817;
        public static int btn_choose_set_mobile = 2131230818;
        public static int btn_choose_signin = 2131230819;
        public static int btn_citi = 2131230820;
        public static int btn_decrease = 2131230821;
        public static int btn_delete_visit = 2131230822;
        public static int btn_end_basket = 2131230823;
        public static int btn_end_basket_back = 2131230824;
        public static int btn_end_basket_mellat_bank = 2131230825;
        public static int btn_end_basket_next = 2131230826;
        public static int btn_end_basket_saman_bank = 2131230827;
        public static int btn_increase = 2131230828;
        public static int btn_location = 2131230829;
        public static int btn_map0 = 2131230830;
        public static int btn_map1 = 2131230831;
        public static int btn_map2 = 2131230832;
        public static int btn_map3 = 2131230833;
        public static int btn_mellat_bank = 2131230834;
        public static int btn_pda_add_basket = 2131230835;
        public static int btn_pda_cancel = 2131230836;
        public static int btn_postal = 2131230837;
        public static int btn_print = 2131230838;
        public static int btn_repeat_send = 2131230839;
        public static int btn_saman_bank = 2131230840;
        public static int btn_save_data = 2131230841;
        public static int btn_set_mobile = 2131230842;
        public static int btn_shipment_kind0 = 2131230843;
        public static int btn_shipment_kind1 = 2131230844;
        public static int btn_signin = 2131230845;
        public static int btn_similar = 2131230846;
        public static int btn_state = 2131230847;
        public static int btn_variz = 2131230848;
        public static int btn_variz_again = 2131230849;
        public static int btn_variz_back = 2131230850;
        public static int btn_variz_next = 2131230851;
        public static int btn_zxing = 2131230852;
        public static int drawer_layout = 2131230909;
        public static int edittext_barcode = 2131230917;
        public static int edittext_barcode_second = 2131230918;
        public static int edittext_comment = 2131230919;
        public static int edittext_dcount = 2131230920;
        public static int edittext_des = 2131230921;
        public static int edittext_email = 2131230922;
        public static int edittext_end_basket_search = 2131230923;
        public static int edittext_good_index = 2131230924;
        public static int edittext_pda_add_basket = 2131230925;
        public static int edittext_postal = 2131230926;
        public static int edittext_postal_code = 2131230927;
        public static int edittext_save_data_name = 2131230928;
        public static int edittext_search = 2131230929;
        public static int edittext_set_mobile_code = 2131230930;
        public static int edittext_set_mobile_mobile = 2131230931;
        public static int edittext_set_mobile_name = 2131230932;
        public static int edittext_signin_code = 2131230933;
        public static int edittext_signin_mobile = 2131230934;
        public static int edittext_signin_password = 2131230935;
        public static int edittext_sms_code = 2131230936;
        public static int edittext_variz_des = 2131230937;
        public static int edittext_variz_price = 2131230938;
        public static int edittext_zxing = 2131230939;
        public static int end_basket0 = 2131230944;
        public static int end_basket1 = 2131230945;
        public static int end_basket2 = 2131230946;
        public static int end_basket3 = 2131230947;
        public static int end_basket4 = 2131230948;
        public static int end_basket5 = 2131230949;
        public static int end_basket6 = 2131230950;
        public static int icon = 2131230986;
        public static int image = 2131230991;
        public static int imageview_arm = 2131230992;
        public static int imageview_banner_most_sell = 2131230993;
        public static int imageview_banner_sublist = 2131230994;
        public static int imageview_bookmark = 2131230995;
        public static int imageview_bottom_basket = 2131230996;
        public static int imageview_bottom_bookmark = 2131230997;
        public static int imageview_bottom_home = 2131230998;
        public static int imageview_bottom_search = 2131230999;
        public static int imageview_edit = 2131231000;
        public static int imageview_icon = 2131231001;
        public static int imageview_like = 2131231002;
        public static int imageview_share = 2131231003;
        public static int imageview_whatsapp = 2131231004;
        public static int lin_arrow = 2131231018;
        public static int lin_back = 2131231019;
        public static int lin_barcode_button = 2131231020;
        public static int lin_basket = 2131231021;
        public static int lin_basket_line = 2131231022;
        public static int lin_basket_row = 2131231023;
        public static int lin_bookmark = 2131231024;
        public static int lin_bottom = 2131231025;
        public static int lin_can_send_sms = 2131231026;
        public static int lin_check_law = 2131231027;
        public static int lin_check_received_sms = 2131231028;
        public static int lin_choose = 2131231029;
        public static int lin_circle_back = 2131231030;
        public static int lin_delete = 2131231031;
        public static int lin_end_basket = 2131231032;
        public static int lin_end_basket_search = 2131231033;
        public static int lin_good_detail = 2131231034;
        public static int lin_header = 2131231035;
        public static int lin_home = 2131231036;
        public static int lin_image = 2131231037;
        public static int lin_line = 2131231038;
        public static int lin_line_news = 2131231039;
        public static int lin_main = 2131231040;
        public static int lin_menu = 2131231041;
        public static int lin_newest = 2131231042;
        public static int lin_news = 2131231043;
        public static int lin_no_basket = 2131231044;
        public static int lin_no_basket_list = 2131231045;
        public static int lin_no_bookmark = 2131231046;
        public static int lin_no_visit = 2131231047;
        public static int lin_pda = 2131231048;
        public static int lin_pda_button = 2131231049;
        public static int lin_save_data = 2131231050;
        public static int lin_search = 2131231051;
        public static int lin_set_mobile = 2131231052;
        public static int lin_show_visit = 2131231053;
        public static int lin_showroom_button = 2131231054;
        public static int lin_side = 2131231055;
        public static int lin_signin = 2131231056;
        public static int lin_variz = 2131231057;
        public static int lin_variz_kind0 = 2131231058;
        public static int lin_variz_kind1 = 2131231059;
        public static int lin_visit = 2131231060;
        public static int lin_zxing = 2131231061;
        public static int listview = 2131231067;
        public static int listview_end_basket = 2131231068;
        public static int menu_about = 2131231095;
        public static int menu_barcode = 2131231096;
        public static int menu_basket_list = 2131231097;
        public static int menu_contact = 2131231098;
        public static int menu_instagram = 2131231099;
        public static int menu_law = 2131231100;
        public static int menu_most_sell = 2131231101;
        public static int menu_newest = 2131231102;
        public static int menu_news = 2131231103;
        public static int menu_pda = 2131231104;
        public static int menu_signout = 2131231105;
        public static int menu_signout_alert = 2131231106;
        public static int menu_signout_cancel = 2131231107;
        public static int menu_signout_ok = 2131231108;
        public static int menu_sublist = 2131231109;
        public static int menu_telegram = 2131231110;
        public static int menu_use = 2131231111;
        public static int picker_variz0 = 2131231189;
        public static int picker_variz1 = 2131231190;
        public static int picker_variz2 = 2131231191;
        public static int progress = 2131231196;
        public static int scroll_end_basket = 2131231219;
        public static int scrollview_basket = 2131231221;
        public static int scrollview_main = 2131231222;
        public static int scrollview_map = 2131231223;
        public static int scrollview_menu = 2131231224;
        public static int scrollview_newest = 2131231225;
        public static int switch_can_send_sms = 2131231272;
        public static int switch_check_law = 2131231273;
        public static int switch_variz_kind0 = 2131231274;
        public static int switch_variz_kind1 = 2131231275;
        public static int txt_app_brand = 2131231322;
        public static int txt_basket_count = 2131231323;
        public static int txt_check = 2131231324;
        public static int txt_des = 2131231325;
        public static int txt_echantillon = 2131231326;
        public static int txt_end_basket = 2131231327;
        public static int txt_good_detail = 2131231328;
        public static int txt_header_title = 2131231329;
        public static int txt_name = 2131231330;
        public static int txt_no_basket = 2131231331;
        public static int txt_no_visit = 2131231332;
        public static int txt_note = 2131231333;
        public static int txt_pda_add_basket = 2131231334;
        public static int txt_percent = 2131231335;
        public static int txt_postal = 2131231336;
        public static int txt_price = 2131231337;
        public static int txt_price_end_date = 2131231338;
        public static int txt_shipment = 2131231339;
        public static int txt_sum = 2131231340;
        public static int txt_sum_end = 2131231341;
        public static int txt_sum_price = 2131231342;
        public static int txt_toast = 2131231343;
        public static int txt_unit = 2131231344;
        public static int txt_url = 2131231345;
        public static int txt_user_mobile = 2131231346;
        public static int txt_value = 2131231347;
        public static int txt_variz_number = 2131231348;
        public static int txt_zxing = 2131231349;
        public static int variz0 = 2131231355;
        public static int variz1 = 2131231356;
        public static int viewpager_banner = 2131231362;
        public static int viewpager_news = 2131231363;
        public static int webview = 2131231366;
        public static int zxing = 2131231372;

        private id() {
        }
    }

    public static final class layout {
        public static int alert = 2131427356;
        public static int basket = 2131427357;
        public static int begin = 2131427358;
        public static int begin_backup = 2131427359;
        public static int bottom = 2131427360;
        public static int circle = 2131427361;
        public static int header = 2131427378;
        public static int image = 2131427379;
        public static int image_pager = 2131427380;
        public static int list_basket = 2131427383;
        public static int list_good = 2131427384;
        public static int list_news = 2131427385;
        public static int list_sublist = 2131427386;
        public static int main = 2131427392;
        public static int menu = 2131427407;
        public static int news_pager = 2131427440;
        public static int progress = 2131427456;
        public static int row = 2131427457;
        public static int signin = 2131427461;
        public static int view_basket = 2131427463;
        public static int view_news = 2131427464;

        private layout() {
        }
    }

    public static final class raw {
        public static int beep = 2131623936;
        public static int canceled = 2131623937;
        public static int done = 2131623938;
        public static int no_cutter = 2131623939;
        public static int no_stack = 2131623940;
        public static int ok = 2131623941;
        public static int repeated = 2131623942;

        private raw() {
        }
    }
}
