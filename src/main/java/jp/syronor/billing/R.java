package jp.syronor.billing;

public final class R {
    public static final class array {
        public static final int kb_item_code=0x7f050000;
        public static final int kb_item_icon=0x7f050004;
        public static final int kb_item_name=0x7f050001;
        public static final int kb_item_point=0x7f050003;
        public static final int kb_item_price=0x7f050002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02001a;
    }
    public static final class id {
        public static final int iconImage=0x7f0a000a;
        public static final int kb_age_check_listview=0x7f0a0008;
        public static final int kb_age_check_textview=0x7f0a0007;
        public static final int kb_listview1=0x7f0a0009;
        public static final int textView2=0x7f0a000b;
        public static final int textView3=0x7f0a000c;
    }
    public static final class layout {
        public static final int billing=0x7f030002;
        public static final int kb_age_check_dialog=0x7f030003;
        public static final int kb_asct_row=0x7f030004;
        public static final int kb_list_view=0x7f030005;
        public static final int kb_sku_row=0x7f030006;
    }
    public static final class string {
        public static final int kb_version=0x7f04002c;
        public static final int kb_asct=0x7f040035;
        public static final int kb_back_currency=0x7f04002e;
        public static final int kb_back_point=0x7f040030;
        public static final int kb_close=0x7f040036;
        public static final int kb_connecting=0x7f040033;
        public static final int kb_front_currency=0x7f04002d;
        public static final int kb_front_point=0x7f04002f;
        public static final int kb_no=0x7f040038;
        public static final int kb_no_item=0x7f040034;
        public static final int kb_purchase_confirm=0x7f04003b;
        public static final int kb_purchase_item=0x7f040031;
        public static final int kb_purchase_no_update=0x7f04003a;
        public static final int kb_purchase_thanks=0x7f040039;
        public static final int kb_timeout=0x7f040032;
        public static final int kb_unknown_error_1=0x7f04003c;
        public static final int kb_unknown_error_2=0x7f04003d;
        public static final int kb_yes=0x7f040037;
        public static final int kbg_error_failed_initialize=0x7f040056;
        public static final int kbt_error_access_error=0x7f040048;
        public static final int kbt_error_billing_unavailable=0x7f04004d;
        public static final int kbt_error_bn=0x7f040052;
        public static final int kbt_error_developer_error=0x7f04004f;
        public static final int kbt_error_err=0x7f04004a;
        public static final int kbt_error_failed_itemdata=0x7f040045;
        public static final int kbt_error_item_already_owned=0x7f040053;
        public static final int kbt_error_item_not_owned=0x7f040054;
        public static final int kbt_error_item_unavailable=0x7f04004e;
        public static final int kbt_error_not_access=0x7f040046;
        public static final int kbt_error_not_supported=0x7f04004b;
        public static final int kbt_error_result_error=0x7f040051;
        public static final int kbt_error_server=0x7f040050;
        public static final int kbt_error_service_unavailable=0x7f04004c;
        public static final int kbt_error_suspension=0x7f040049;
        public static final int kbt_error_time_out_to=0x7f040047;
        public static final int kbt_error_verification_failed=0x7f040055;
        public static final int kbz_error_already_entitled=0x7f04003f;
        public static final int kbz_error_failed_itemdata=0x7f040042;
        public static final int kbz_error_failed_notsupported=0x7f040044;
        public static final int kbz_error_failed_purchase=0x7f040041;
        public static final int kbz_error_failed_update=0x7f040040;
        public static final int kbz_error_failed_userdata=0x7f040043;
        public static final int kbz_error_invalid_sku=0x7f04003e;
    }
}
