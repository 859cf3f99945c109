/*
 * Binds ForgotActivity's three widget fields to views from the layout by id, each marked required
 * so a missing view fails at once, and reset clears them back to null.
 */
package com.norsalor.mykapos;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ForgotActivity$$ViewInjector<T extends com.norsalor.mykapos.ForgotActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target._usernameText = (EditText) finder.castView(finder.<View>findRequiredView(source, R.id.input_username, "field '_usernameText'"), R.id.input_username, "field '_usernameText'");
    target._resetButton = (Button) finder.castView(finder.<View>findRequiredView(source, R.id.btn_signup, "field '_resetButton'"), R.id.btn_signup, "field '_resetButton'");
    target._loginLink = (TextView) finder.castView(finder.<View>findRequiredView(source, R.id.link_login, "field '_loginLink'"), R.id.link_login, "field '_loginLink'");
  }

  /**
   * Dropping the references lets the target release its views once it no longer uses them.
   */
  @Override public void reset(T target) {
    target._usernameText = null;
    target._resetButton = null;
    target._loginLink = null;
  }
}
