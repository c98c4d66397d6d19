// Stand-in for the Android support library's android.support.v7.app.AlertDialog, which no registry here serves:
// own code written from its callers, with the obfuscated builder members they use (b(message), a(positive),
// b(negative), a(view), setOnCancelListener, a() creates; field a holds the context a and the title f).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** An alert dialog made by its Builder, on the framework's AlertDialog. */
public class AlertDialog extends android.app.AlertDialog {
	protected AlertDialog(Context context) {
		super(context);
	}

	/** What the builder has been given so far. */
	public static class Params {
		/** The context the dialog is made in. */
		public final Context a;
		/** The title. */
		public CharSequence f;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}

	/** Collects the dialog's parts; a() makes the dialog. */
	public static class Builder {
		public final Params a;

		public Builder(Context context) {
			a = new Params(context);
		}

		/** Sets the message. */
		public Builder b(CharSequence message) {
			a.message = message;
			return this;
		}

		/** Sets the content view. */
		public Builder a(View view) {
			a.view = view;
			return this;
		}

		/** Adds the positive (OK) button. */
		public Builder a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		/** Adds the negative (Cancel) button. */
		public Builder b(DialogInterface.OnClickListener listener) {
			a.negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/** Makes the dialog from the parts given. */
		public AlertDialog a() {
			Context context = a.a;
			AlertDialog dialog = new AlertDialog(context);
			if (a.f != null)
				dialog.setTitle(a.f);
			if (a.message != null)
				dialog.setMessage(a.message);
			if (a.view != null)
				dialog.setView(a.view);
			if (a.positiveListener != null)
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), a.positiveListener);
			if (a.negativeListener != null)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), a.negativeListener);
			dialog.setOnCancelListener(a.cancelListener);
			return dialog;
		}
	}
}
