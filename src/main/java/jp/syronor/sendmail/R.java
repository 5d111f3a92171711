package jp.syronor.sendmail;

public final class R
{
	public static final class string
	{
		public static final int sm_button_cancel	= 0x7F04005B;
		
		public static final int sm_button_faq		= 0x7F04005A;
		
		public static final int sm_button_inquiry	= 0x7F040059;
		
		public static final int sm_dialog_body		= 0x7F040057;
		
		public static final int sm_dialog_title		= 0x7F040058;
		
		public static final int sm_faq_url			= 0x7F04005D;
	
		public static final int sm_mail_body		= 0x7F04005C;
		
		public static final int sm_version			= 0x7F04005E;

	}
}
