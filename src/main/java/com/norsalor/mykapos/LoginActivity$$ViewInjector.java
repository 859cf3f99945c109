/*
 * Binds the four login form views of LoginActivity by resource id for ButterKnife: inject looks up
 * and casts each required view into its field, and reset sets the same fields back to null.
 */
package com.norsalor.mykapos;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

/** LoginActivity$$ViewInjector */
public class LoginActivity$$ViewInjector<T extends com.norsalor.mykapos.LoginActivity> implements ButterKnife.Injector<T>{
    /**
     * findRequiredView fails with an error naming the quoted field when the id is absent from the
     * source, so a layout without any one of these views stops injection.
     */
    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.input_username, "field '_usernameText'");
    target._usernameText = finder.castView(view, R.id.input_username, "field '_usernameText'");
    view = finder.findRequiredView(source, R.id.input_password, "field '_passwordText'");
    target._passwordText = finder.castView(view, R.id.input_password, "field '_passwordText'");
    view = finder.findRequiredView(source, R.id.btn_login, "field '_loginButton'");
    target._loginButton = finder.castView(view, R.id.btn_login, "field '_loginButton'");
    view = finder.findRequiredView(source, R.id.link_signup, "field '_forgotLink'");
    target._forgotLink = finder.castView(view, R.id.link_signup, "field '_forgotLink'");
  }

  /**
   * Sets every field filled by inject back to null so the activity no longer refers to its views.
   */
  @Override public void reset(T target) {
    target._usernameText = null;
    target._passwordText = null;
    target._loginButton = null;
    target._forgotLink = null;
  }
}
