/*
 * Shows an agreement dialog with accept and decline buttons and a message that contains two
 * clickable links. Accepting stores firstRun=false in the "share" preferences, dismisses the
 * dialog and asks the activity to load the game page. Declining ends the process. cancelVisible is
 * read only in onCreate, so it must be set before the dialog is first shown.
 */
package app.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorvera.app.MainActivity;
import com.dorvera.app.R;

public class FirstRunDialog extends Dialog {
	public MainActivity activity;
	public boolean cancelVisible = true;

	public FirstRunDialog(MainActivity activity) {
		super(activity);
		this.activity = activity;
		// Touches outside the dialog no longer close it, so the user has to pick one of the two
		// buttons; this call does not block the back key.
		setCanceledOnTouchOutside(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because the window rejects feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //去掉bar标题栏

		setContentView(R.layout.layout_agreement_dialog);

		Button cancelBtn = findViewById(R.id.btn_cancel);
		Button confirmBtn = findViewById(R.id.btn_ok);
		TextView title = findViewById(R.id.title);
		TextView message = findViewById(R.id.alert_message);

		confirmBtn.setText("同意并接受");
		cancelBtn.setText("暂不同意");

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_ok) {
					SharedPreferences share = activity.getSharedPreferences("share", Activity.MODE_PRIVATE);
					SharedPreferences.Editor edit = share.edit();
					edit.putBoolean("firstRun", false);
					// commit writes synchronously, so the flag is stored before the game page
					// starts loading.
					edit.commit();
					FirstRunDialog.this.dismiss();
					FirstRunDialog.this.activity.loadGameUrl();
				} else if (v.getId() == R.id.btn_cancel) {
					// Declining ends the whole process rather than just closing the dialog.
					System.exit(0);
				}
			}
		};

		cancelBtn.setOnClickListener(clickListener);
		confirmBtn.setOnClickListener(clickListener);

		title.setText("用户协议和隐私政策");
		String msg =
			"感谢您选择使用我们的产品，我们非常重视您的个人信息安全和隐私保护。 " +
			"\n  1. 为了识别用户，记录用户领取各种福利信息，我们需要收集设备标识（电话）信息。" +
			"\n  2. 在线下载游戏app我们需要设备的存储权限。" +
			"\n  3. 检查设备是否已经安装了对应的游戏app，我们还需要收集设备的安装应用列表。" +
			"\n您还可以通过阅读完整版《用户协议》和《隐私政策》了解更多详细信息。如果您同意，请点击下面按钮开始接受我们的服务";
		SpannableString spannedMessage = new SpannableString(msg);
		// The span bounds are character indices into msg, with the end excluded. Any edit to the
		// message text before or inside the linked titles means both pairs of indices must be
		// worked out again.
		spannedMessage.setSpan(
			new LinkSpan("https://game.portal.example/static/rule/agreement.html",
				activity.getResources().getColor(R.color.input_focus_color)),
			159,
			165,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannedMessage.setSpan(
			new LinkSpan("https://game.portal.example/static/rule/policy.html",
				activity.getResources().getColor(R.color.input_focus_color)),
			166,
			172,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		message.setText(spannedMessage);

		// Without LinkMovementMethod, clickable spans in a TextView render but do not receive
		// taps.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// GONE rather than INVISIBLE, so a hidden cancel button takes no layout space.
		int cancelVisibility = cancelVisible ? View.VISIBLE : View.GONE;
		cancelBtn.setVisibility(cancelVisibility);
	}
}
