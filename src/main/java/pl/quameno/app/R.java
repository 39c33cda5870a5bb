package pl.quameno.app;

public final class R {

    private R() {
    }

    public static final class color {

        public static int black = 2131034145;
        
        public static int ic_launcher_background = 2131034177;
        
        public static int purple_200 = 2131034200;
        
        public static int purple_500 = 2131034201;
        
        public static int purple_700 = 2131034202;
        
        public static int teal_200 = 2131034215;
        
        public static int teal_700 = 2131034216;
        
        public static int white = 2131034221;

        private color() {
        }

    }

    public static final class drawable {

        public static int six_axis_bottom_side_down = 2131165311;
        
        public static int six_axis_face_down = 2131165312;
        
        public static int six_axis_face_up = 2131165313;
        
        public static int six_axis_left_side_down = 2131165314;
        
        public static int six_axis_right_side_down = 2131165315;
        
        public static int six_axis_top_side_down = 2131165316;

        private drawable() {
        }

    }

    public static final class mipmap {

        public static int ic_launcher = 2131492864;
        
        public static int ic_launcher_foreground = 2131492865;
        
        public static int ic_launcher_monochrome = 2131492866;
        
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }

    }

    public static final class string {

        public static int accelerometer = 2131558427;
        
        public static int active_work_state = 2131558428;
        
        public static int administrator_access = 2131558429;
        
        public static int always_send_location = 2131558430;
        
        public static int always_send_location_description = 2131558431;
        
        public static int app_name = 2131558435;
        
        public static int app_version = 2131558436;
        
        public static int app_version_label = 2131558437;
        
        public static int app_version_value = 2131558438;
        
        public static int back = 2131558439;
        
        public static int back_content_description = 2131558440;
        
        public static int calibrate = 2131558441;
        
        public static int calibration_disabled_during_session = 2131558442;
        
        public static int calibration_failed_description = 2131558443;
        
        public static int calibration_failed_title = 2131558444;
        
        public static int calibration_successful = 2131558445;
        
        public static int calibration_successful_description = 2131558446;
        
        public static int camera_unavailable = 2131558454;
        
        public static int cancel = 2131558455;
        
        public static int change_administrator_pin = 2131558456;
        
        public static int clear_unsent_data = 2131558457;
        
        public static int clear_unsent_data_confirmation = 2131558458;
        
        public static int configuration_error = 2131558479;
        
        public static int configuration_error_contact_admin = 2131558480;
        
        public static int confirm_new_pin = 2131558481;
        
        public static int continue_action = 2131558482;
        
        public static int current_work_state = 2131558483;
        
        public static int daily_calibration_description = 2131558484;
        
        public static int daily_calibration_done = 2131558485;
        
        public static int daily_calibration_moving = 2131558486;
        
        public static int daily_calibration_note = 2131558487;
        
        public static int daily_calibration_progress = 2131558488;
        
        public static int daily_calibration_setting = 2131558489;
        
        public static int daily_calibration_setting_description = 2131558490;
        
        public static int daily_calibration_skipped = 2131558491;
        
        public static int daily_calibration_title = 2131558492;
        
        public static int delete = 2131558495;
        
        public static int device_registered = 2131558496;
        
        public static int device_registered_description = 2131558497;
        
        public static int done = 2131558498;
        
        public static int end_session = 2131558500;
        
        public static int end_session_before_clearing = 2131558501;
        
        public static int end_session_confirmation = 2131558502;
        
        public static int enter_administrator_pin = 2131558503;
        
        public static int finish = 2131558504;
        
        public static int free_space = 2131558505;
        
        public static int free_space_value = 2131558506;
        
        public static int gyroscope = 2131558507;
        
        public static int imu_calibration = 2131558508;
        
        public static int imu_calibration_done = 2131558509;
        
        public static int imu_calibration_failed = 2131558510;
        
        public static int imu_calibration_last = 2131558511;
        
        public static int imu_calibration_measuring = 2131558512;
        
        public static int imu_calibration_moving = 2131558513;
        
        public static int imu_calibration_not_done = 2131558514;
        
        public static int imu_calibration_settling = 2131558515;
        
        public static int imu_calibration_start = 2131558516;
        
        public static int imu_test_description_done = 2131558517;
        
        public static int imu_test_description_failed = 2131558518;
        
        public static int imu_test_description_running = 2131558519;
        
        public static int imu_test_in_progress = 2131558520;
        
        public static int imu_test_remaining = 2131558521;
        
        public static int imu_test_result_note = 2131558522;
        
        public static int imu_test_title_done = 2131558523;
        
        public static int imu_test_title_failed = 2131558524;
        
        public static int imu_test_title_running = 2131558525;
        
        public static int invalid_pin = 2131558528;
        
        public static int invalid_production_token = 2131558529;
        
        public static int loading = 2131558530;
        
        public static int location_disabled = 2131558531;
        
        public static int location_permission_required = 2131558532;
        
        public static int mount_tablet_description = 2131558599;
        
        public static int mount_tablet_title = 2131558600;
        
        public static int new_pin = 2131558602;
        
        public static int next = 2131558603;
        
        public static int pending_segments = 2131558605;
        
        public static int pending_segments_label = 2131558606;
        
        public static int percent_value = 2131558607;
        
        public static int pin = 2131558608;
        
        public static int pin_change_failed = 2131558609;
        
        public static int pin_requirements = 2131558610;
        
        public static int problem_segments = 2131558611;
        
        public static int problem_segments_label = 2131558612;
        
        public static int production_endpoint_description = 2131558613;
        
        public static int production_token_configured = 2131558614;
        
        public static int production_token_required = 2131558615;
        
        public static int production_token_setup_description = 2131558616;
        
        public static int production_token_setup_required = 2131558617;
        
        public static int qr_scan_failed = 2131558618;
        
        public static int run_six_axis_calibration = 2131558621;
        
        public static int sampling_applies_next_session = 2131558622;
        
        public static int sampling_rate = 2131558623;
        
        public static int sampling_rate_maximum = 2131558624;
        
        public static int save = 2131558625;
        
        public static int scan_production_token = 2131558626;
        
        public static int scan_production_token_description = 2131558627;
        
        public static int select_work_state = 2131558629;
        
        public static int send_to_production_endpoint = 2131558631;
        
        public static int sensor_capability = 2131558632;
        
        public static int sensor_capability_failed = 2131558633;
        
        public static int sensor_capability_line = 2131558634;
        
        public static int sensor_capability_no_limit = 2131558635;
        
        public static int sensor_capability_not_tested = 2131558636;
        
        public static int sensor_capability_retest = 2131558637;
        
        public static int sensor_capability_running = 2131558638;
        
        public static int sensor_capability_stable_limit = 2131558639;
        
        public static int sensor_capability_tested_at = 2131558640;
        
        public static int sensor_capability_verdict_capped = 2131558641;
        
        public static int sensor_capability_verdict_failed = 2131558642;
        
        public static int sensor_capability_verdict_ok = 2131558643;
        
        public static int sensor_capability_verdict_partial = 2131558644;
        
        public static int sensor_sampling = 2131558645;
        
        public static int session_recording = 2131558646;
        
        public static int session_start_prompt = 2131558647;
        
        public static int settings = 2131558648;
        
        public static int settings_calibration = 2131558649;
        
        public static int settings_data_upload = 2131558650;
        
        public static int settings_device = 2131558651;
        
        public static int settings_location = 2131558652;
        
        public static int six_axis_bottom_side_down = 2131558653;
        
        public static int six_axis_bottom_side_down_instruction = 2131558654;
        
        public static int six_axis_face_down = 2131558655;
        
        public static int six_axis_face_down_instruction = 2131558656;
        
        public static int six_axis_face_up = 2131558657;
        
        public static int six_axis_face_up_instruction = 2131558658;
        
        public static int six_axis_last = 2131558659;
        
        public static int six_axis_left_side_down = 2131558660;
        
        public static int six_axis_left_side_down_instruction = 2131558661;
        
        public static int six_axis_moving = 2131558662;
        
        public static int six_axis_not_done = 2131558663;
        
        public static int six_axis_preparing = 2131558664;
        
        public static int six_axis_retry_step = 2131558665;
        
        public static int six_axis_right_side_down = 2131558666;
        
        public static int six_axis_right_side_down_instruction = 2131558667;
        
        public static int six_axis_sensor_unavailable = 2131558668;
        
        public static int six_axis_setting_description = 2131558669;
        
        public static int six_axis_step_header = 2131558670;
        
        public static int six_axis_title = 2131558671;
        
        public static int six_axis_top_side_down = 2131558672;
        
        public static int six_axis_top_side_down_instruction = 2131558673;
        
        public static int six_axis_wrong_face = 2131558674;
        
        public static int start_session = 2131558676;
        
        public static int start_session_description = 2131558677;
        
        public static int start_session_title = 2131558678;
        
        public static int storage_device_free = 2131558683;
        
        public static int storage_quota = 2131558684;
        
        public static int storage_recording_paused = 2131558685;
        
        public static int storage_space_available = 2131558686;
        
        public static int time_sync_failed = 2131558690;
        
        public static int time_sync_in_progress = 2131558691;
        
        public static int try_again = 2131558694;
        
        public static int work_state_driving = 2131558695;
        
        public static int work_state_loading = 2131558696;
        
        public static int work_state_unloading = 2131558697;
        
        public static int work_state_waiting = 2131558698;

        private string() {
        }

    }

    public static final class style {

        public static int Theme_Mnowandroid = 2131624206;

        private style() {
        }

    }

    public static final class xml {

        public static int backup_rules = 2131755008;
        
        public static int data_extraction_rules = 2131755009;
        
        public static int network_security_config = 2131755010;

        private xml() {
        }

    }

}
