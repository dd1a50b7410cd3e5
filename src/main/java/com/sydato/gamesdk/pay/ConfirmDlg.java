/*
 * Builds and shows a modal purchase-confirmation dialog in code, from a map of order fields and
 * image assets under "dlg/", and reports the user's choice through a PayCallback. showPay creates
 * an instance holding the callback, then setVerticalDialog lays out the views. The assets are
 * loaded through plain-bitmap or nine-patch loaders and wrapped in StateListDrawables for button
 * press and focus looks. The confirm button calls onPay and the close icon calls onCanel. Both
 * buttons also cancel the dialog, which is the only way it closes.
 */
package com.sydato.gamesdk.pay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ConfirmDlg {
	/**
	 * Receives exactly one of onPay or onCanel per dialog, because the dialog cannot be cancelled
	 * any other way.
	 */
	private PayCallback mCallback;

	public ConfirmDlg(PayCallback cb) {
		mCallback = cb;
	}

	/**
	 * Expects m to hold "caption", "price" and "amount", and optionally "phone". A missing
	 * caption, price or amount key throws from toString(). A non-numeric price or amount throws
	 * NumberFormatException before the view tree is attached.
	 */
	public static void showPay(Context context, Map m, PayCallback callBack) {
		ConfirmDlg myDialog = new ConfirmDlg(callBack);
		myDialog.setVerticalDialog(context, m);
	}

	private void setVerticalDialog(Context context, Map m) {
		// Shows the dialog before replacing its window content, so the views set at the end take
		// the place of the AlertDialog's default layout. With setCancelable(false), the back key
		// and outside taps do not dismiss it.
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.setCancelable(false);
		dlg.show();
		Window window = dlg.getWindow();
		// Wraps everything in a ScrollView so the content can scroll when it is taller than the
		// screen.
		ScrollView s = new ScrollView(context);
		s.setVerticalScrollBarEnabled(false);

		// Uses a RelativeLayout so the close icon, added after the content, can sit over the
		// content's top-right corner.
		RelativeLayout rl = new RelativeLayout(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		// 内层布局
		LinearLayout content_layout = new LinearLayout(context);
		content_layout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setBackgroundDrawable(getDrawableFromAssetsFile(context,
				"bg.png"));
		content_layout.setPadding(10, 10, 10, 10);

		// 你将要购买某功能
		TextView tx = new TextView(context);
		tx.setText("尊敬的用户，你即将购买：");
		tx.setTextColor(Color.BLACK);
		tx.setTextSize(20);
		content_layout.addView(tx);

		TextView tx2 = new TextView(context);
		LayoutParams tx2_lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tx2_lp.setMargins(5, 5, 0, 0);
		tx2.setLayoutParams(tx2_lp);
		tx2.setText(m.get("caption").toString());
		tx2.setTextColor(Color.parseColor("#ffec980f"));
		tx2.setTextSize(30);
		content_layout.addView(tx2);

		// 共需支付话费
		LinearLayout allPayLayout = new LinearLayout(context);
		allPayLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams allPayLayout_lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		allPayLayout_lp.setMargins(0, 5, 0, 0);
		allPayLayout.setLayoutParams(allPayLayout_lp);

		tx = new TextView(context);
		tx.setText("共需支付话费：");
		tx.setTextColor(Color.BLACK);
		tx.setTextSize(20);
		allPayLayout.addView(tx);
		// Total is price times amount as a float. For example, price "2" and amount "3" give the
		// text "  6.0元", because float concatenation always prints a decimal part.
		float price = Float.parseFloat(m.get("price").toString());
		int num = Integer.parseInt(m.get("amount").toString());
		tx = new TextView(context);
		tx.setText("  " + price * num + "元");
		tx.setTextColor(Color.BLACK);
		tx.setTextSize(20);
		allPayLayout.addView(tx);
		content_layout.addView(allPayLayout);
		// 价格和数量说明
		tx = new TextView(context);
		LayoutParams tx5_lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tx5_lp.setMargins(5, 5, 0, 0);
		tx.setLayoutParams(tx5_lp);
		// Repeats the parsed values. With the same example this reads "( 单价 : 2.0 元 , 数量 : 3 )".
		tx.setText("( 单价 : " + price + " 元 , 数量 : " + num + " )");
		tx.setTextColor(Color.parseColor("#ff818181"));
		tx.setTextSize(18);
		content_layout.addView(tx);
		// 点击确认发送短信
		tx = new TextView(context);
		LayoutParams tx3_lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tx3_lp.setMargins(0, 5, 0, 0);
		tx.setLayoutParams(tx3_lp);
		tx.setText("请点击“确认”发送短信购买");
		tx.setTextColor(Color.BLACK);
		tx.setTextSize(20);
		content_layout.addView(tx);

		tx = new TextView(context);
		LayoutParams tx4_lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		tx4_lp.setMargins(0, 5, 0, 0);
		tx.setLayoutParams(tx4_lp);
		// Concatenates with "", so a missing "phone" key shows the text "null" instead of
		// throwing.
		tx.setText("" + m.get("phone"));
		tx.setTextColor(Color.parseColor("#ff818181"));
		tx.setTextSize(15);
		content_layout.addView(tx);

		Button btn = new Button(context);
		LinearLayout.LayoutParams btn_lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		btn_lp.setMargins(0, 5, 0, 0);
		btn.setLayoutParams(btn_lp);
		btn.setText("确定");
		btn.setTextSize(20);
		btn.setWidth(180);
		btn.setHeight(70);
		btn.setTextColor(Color.WHITE);
		// Uses the same pressed image for both the pressed and the focused state.
		btn.setBackgroundDrawable(add9DrawableStateDrawable(context,
				"btn_orange.9.png", "btn_orange_click.9.png",
				"btn_orange_click.9.png"));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog before notifying the caller, so onPay runs with the dialog
				// already gone.
				dlg.cancel();
				mCallback.onPay();
			}
		});
		content_layout.addView(btn);

		layout.addView(content_layout);
		rl.addView(layout);

		ImageView title_close_img = new ImageView(context);
		title_close_img
				.setBackgroundDrawable(addStateDrawable(context, "close.png",
						"close_click.png", "close_click.png"));
		title_close_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notifies the caller before closing, which is the reverse of the confirm button's
				// order.
				mCallback.onCanel();
				dlg.cancel();
			}
		});
		// Sets the close icon to a fixed 30×30 pixels, pinned top-right with a 5-pixel inset.
		RelativeLayout.LayoutParams title_close_img_lp = new RelativeLayout.LayoutParams(
				30, 30);
		title_close_img_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title_close_img_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		title_close_img_lp.setMargins(0, 5, 5, 0);
		rl.addView(title_close_img, title_close_img_lp);

		s.addView(rl);
		window.setContentView(s);
	}

	/**
	 * Callback contract: onPay follows the confirm button and onCanel follows the close icon.
	 */
	public static interface PayCallback {
		public void onPay();

		public void onCanel();
	}

	/**
	 * Decodes an asset from the "dlg/" folder into a Bitmap. On IOException it logs and returns
	 * null.
	 */
	private static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Same loading as getImageFromAssetsFile, wrapped in a BitmapDrawable. It returns null if the
	 * asset cannot be opened.
	 */
	private static Drawable getDrawableFromAssetsFile(Context context,
			String fileName) {
		BitmapDrawable bd = null;

		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			bd = new BitmapDrawable(image);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bd;
	}

	/**
	 * Builds a stretchable drawable from a nine-patch image. The chunk read from the decoded
	 * bitmap supplies the stretch regions, and the empty Rect gives zero padding. It returns null
	 * on IOException.
	 */
	private static NinePatchDrawable get9DrawableFromAssetFile(Context context,
			String fileName) {
		NinePatchDrawable patchy = null;

		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("dlg/" + fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			byte[] chunk = image.getNinePatchChunk();
			NinePatch.isNinePatchChunk(chunk);
			patchy = new NinePatchDrawable(image, chunk, new Rect(), null);
		} catch (IOException e) {

			e.printStackTrace();
		}

		return patchy;
	}

	private StateListDrawable addStateDrawable(Context context,
			String nameNormal, String namePressed, String nameFocused) {
		StateListDrawable sd = new StateListDrawable();
		// An empty name skips loading and leaves that state with a null drawable.
		Drawable normal = nameNormal == "" ? null : getDrawableFromAssetsFile(
				context, nameNormal);
		Drawable pressed = namePressed == "" ? null
				: getDrawableFromAssetsFile(context, namePressed);
		Drawable focused = nameFocused == "" ? null
				: getDrawableFromAssetsFile(context, nameFocused);

		// StateListDrawable uses the first entry whose states all match, so the specific
		// combinations come first. The empty state set comes last as the catch-all that shows the
		// normal image.
		sd.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);// 可用按钮，获得焦点
		sd.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);// 按下时
		sd.addState(new int[] { android.R.attr.state_focused }, focused);// 获得焦点
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);// 按下时
		sd.addState(new int[] { android.R.attr.state_enabled }, normal);// 可用按钮
		sd.addState(new int[] {}, normal);
		return sd;
	}

	/**
	 * Same state ordering as addStateDrawable, but each image is loaded as a nine-patch so the
	 * button background stretches to the button's size.
	 */
	private StateListDrawable add9DrawableStateDrawable(Context context,
			String nameNormal, String namePressed, String nameFocused) {
		StateListDrawable sd = new StateListDrawable();
		Drawable normal = nameNormal == "" ? null
				: get9DrawableFromAssetFile(context, nameNormal);
		Drawable pressed = namePressed == "" ? null
				: get9DrawableFromAssetFile(context, namePressed);
		Drawable focused = nameFocused == "" ? null
				: get9DrawableFromAssetFile(context, nameFocused);

		sd.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, focused);// 可用按钮，获得焦点
		sd.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressed);// 按下时
		sd.addState(new int[] { android.R.attr.state_focused }, focused);// 获得焦点
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);// 按下时
		sd.addState(new int[] { android.R.attr.state_enabled }, normal);// 可用按钮
		sd.addState(new int[] {}, normal);
		return sd;
	}
}
