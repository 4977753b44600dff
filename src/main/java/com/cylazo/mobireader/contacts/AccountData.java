package com.cylazo.mobireader.contacts;

import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * One account row: the account name (or the pseudo names "_phone"/"_ask") and the authenticator that
 * owns it. The type label and the icons are resolved in the authenticator's package.
 */
public class AccountData {
	
	private final String mName;
	private final AuthenticatorDescription mAuthDesc;
	private final CharSequence mTypeLabel;
	private final Drawable mIcon;
	private final Drawable mSmallIcon;
	
	public AccountData(Context ctx, String name, AuthenticatorDescription ad) {
		mName = name;
		mAuthDesc = ad;
		CharSequence label = getText(ctx, ad.packageName, ad.labelId);
		mTypeLabel = label != null ? label : ad.type;
		mIcon = getDrawable(ctx, ad.packageName, ad.iconId);
		mSmallIcon = getDrawable(ctx, ad.packageName, ad.smallIconId);
	}
	
	public String getName() {
		return mName;
	}
	
	public String getType() {
		return mAuthDesc.type;
	}
	
	public CharSequence getTypeLabel() {
		return mTypeLabel;
	}
	
	/**
	 * The text that names this entry on its own: the type label for the pseudo entries, else the
	 * account name.
	 */
	public CharSequence getLabel() {
		if (mName.equals("_phone") || mName.equals("_ask"))
			return mTypeLabel;
		return mName;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public Drawable getSmallIcon() {
		return mSmallIcon;
	}
	
	private static CharSequence getText(Context ctx, String pkg, int id) {
		if (id == 0)
			return null;
		if (ctx.getPackageName().equals(pkg))
			return ctx.getText(id);
		return ctx.getPackageManager().getText(pkg, id, null);
	}
	
	private static Drawable getDrawable(Context ctx, String pkg, int id) {
		if (id == 0)
			return null;
		if (ctx.getPackageName().equals(pkg))
			return ctx.getResources().getDrawable(id);
		PackageManager pm = ctx.getPackageManager();
		return pm.getDrawable(pkg, id, null);
	}
}
