package app.res;

/**
 * Resource ids used as view tag keys; View.setTag(int, Object) takes only ids of resources.
 */
public abstract class ViewIds {
    public static final int mtrl_internal_children_alpha_tag = com.google.android.material.R.id.mtrl_internal_children_alpha_tag;
}
