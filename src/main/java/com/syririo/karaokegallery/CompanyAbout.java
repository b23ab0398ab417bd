/*
 * Shows a fixed block of HTML text in the about layout's TextView. Html.fromHtml turns the markup
 * into styled text for setText, with each br tag becoming a line break.
 */
package com.syririo.karaokegallery;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class CompanyAbout extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView textV = (TextView)findViewById(R.id.about);
		String input = "<h2 style='text-align:center'>示例工作室</h2><br><br><br><p style='font-szie:16px'>此版本适用于android 2.3以上固件，其它手机系统使用本软件出现任何问题，本公司不承担任何责任。</p><br><br><br><p style='font-szie:16px'>客服电话： 000-0000000 <br><br><br> 电邮：support@company.example<br><br><br>示例工作室版权所有。</p>";
		textV.setText(Html.fromHtml(input));
	}
}
