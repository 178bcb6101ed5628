/*
 * Lets an animator fade all children of a ViewGroup together. The current value is kept in a view
 * tag, since ViewGroup has no field for it, and each set pushes the value to every child present
 * at that moment.
 */
package app.motion;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.R;

/** A {@link Property} for animating the alpha of a view group's children. */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
  public static final Property<ViewGroup, Float> CHILDREN_ALPHA =
      new ChildrenAlphaProperty("childrenAlpha");

  private ChildrenAlphaProperty(String name) {
    super(Float.class, name);
  }

  @Override
  public Float get(ViewGroup object) {
    Float currentAlphaBoxed = (Float) object.getTag(R.id.mtrl_internal_children_alpha_tag);
    if (currentAlphaBoxed != null) {
      return currentAlphaBoxed;
    }
    // A group that was never animated reports itself as fully opaque.
    return 1f;
  }

  @Override
  public void set(ViewGroup object, Float value) {
    float alpha = value;
    object.setTag(R.id.mtrl_internal_children_alpha_tag, value);

    int childCount = object.getChildCount();
    // Children added after this call keep their own alpha until the next set.
    for (int i = 0; i < childCount; i++) {
      View child = object.getChildAt(i);
      child.setAlpha(alpha);
    }
  }
}
