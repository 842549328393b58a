package com.evdelia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

/** Looks in a view tree as a viewer would: texts on screen, and the cues a SubtitleView draws. */
public final class Views {
  private Views() {}

  /** The shown TextView whose text starts with prefix, top-most first, or null. */
  public static TextView text(View root, String prefix) {
    if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().startsWith(prefix)) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      for (int i = ((ViewGroup) root).getChildCount() - 1; i >= 0; i--) {
        TextView found = text(((ViewGroup) root).getChildAt(i), prefix);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The texts of the cues the first SubtitleView under root draws. */
  public static List<String> cues(View root) throws Exception {
    List<String> out = new ArrayList<>();
    SubtitleView view = find(root, SubtitleView.class);
    View output = view.getChildAt(0);
    java.lang.reflect.Field f = output.getClass().getDeclaredField("cues");
    f.setAccessible(true);
    for (Object cue : (List<?>) f.get(output)) out.add(String.valueOf(((Cue) cue).text));
    return out;
  }

  private static <T> T find(View root, Class<T> type) {
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
