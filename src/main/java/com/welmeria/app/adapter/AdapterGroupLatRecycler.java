/*
 * Renders the group list as RecyclerView rows showing the name, a color strip, a notification
 * count and a per-group visibility toggle. Binding reads each GroupMenu to set the icon and seeds
 * the holder's Visibility from the group's current flag. Tapping the icon checks the group's
 * visibility policy, flips both the holder state and the GroupMenu flag, and reports a
 * BodyVisibilityGroup plus the group and attender hashes to OnVisibilityChange. Tapping the row
 * itself reports its position.
 */
package com.welmeria.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welmeria.app.R;
import com.welmeria.app.connection.ConnectionVisibilityAndMap;
import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.util.Common;

import java.util.ArrayList;
import java.util.List;

public class AdapterGroupLatRecycler extends RecyclerView.Adapter<AdapterGroupLatRecycler.Holder> {

    private OnVisibilityChange visibilityListener;
    private ConnectionVisibilityAndMap mConnV;
    public List<GroupMenu> mItems;

    private Context mContext;

    public enum Visibility {
        invisible, visible;

        private static Visibility[] vals = values();

        public Visibility next() {
            // With two values, (ordinal + 1) % 2 maps invisible (0) to visible (1) and back;
            // adding a value would make the toggle step through it too.
            return vals[(this.ordinal() + 1) % vals.length];
        }
    }

    public interface OnVisibilityChange {
        /**
         * pair holds the group hash, then the attender hash; group is non-null only for a system
         * group temporarily visible whose delta time is not -1.
         */
        void onVisibilityChanged(BodyVisibilityGroup bodyVisibility, ArrayList<Object> pair, GroupMenu group);

        void onNavItemSelected(int index);
    }

    public AdapterGroupLatRecycler(Context context, OnVisibilityChange visibilityListener, List<GroupMenu> items) {
        super();
        mContext = context;
        mItems = items;
        this.visibilityListener = visibilityListener;
    }


    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_group, parent, false);
        return new Holder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.attenderHash =
                mItems.get(position).getAttenderHash();
        final GroupMenu menu = mItems.get(position);
        // The listeners capture the position at bind time, so rows must be rebound after the list
        // changes for taps to reach the right item.
        final int posSel = position;

        holder.text.setText(menu.getName());

        // Alternates row shades: positions 0, 2, 4 get white and 1, 3, 5 get gray_light, on both
        // the name and the icon.
        if (position % 2 == 0) {
            holder.text.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            holder.vis.setBackgroundColor(mContext.
                    getResources().getColor(android.R.color.white));

        } else {
            holder.text.setBackgroundColor(mContext.getResources().
                    getColor(R.color.gray_light));
            holder.vis.setBackgroundColor(mContext.getResources().
                    getColor(R.color.gray_light));
        }

        // Common.getColor turns the group's color value into a color resource id, which is
        // resolved to an actual color here.
        int colorGroup = Common.getColor(menu.getColor());
        holder.color.setBackgroundColor(mContext.getResources().
                getColor(colorGroup));

        // The holder state must match the icon set here, because the click handler toggles from
        // holder.visibility, not from the GroupMenu.
        if (menu.isIamVisible()) {
            if (!mItems.get(position).isAnonymous()) {
                holder.vis.
                        setImageDrawable(ContextCompat.getDrawable(mContext
                                , R.mipmap.ic_visible_dark));
            } else {
                holder.vis.setImageDrawable(
                        Common.getColorAnon(mContext, mItems.get(position).getHash()));
            }
            holder.visibility = Visibility.visible;
        } else {
            holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.ic_unvisible_dark));
            holder.visibility = Visibility.invisible;
        }

        // Groups not shown on the map keep their current text color at alpha 80 of 255, about 31%
        // opacity; groups shown on the map use opaque black.
        if (!menu.isShowedMap()) {
            int icolor = holder.text.getCurrentTextColor();
            int red = Color.red(icolor);
            int blue = Color.blue(icolor);
            int green = Color.green(icolor);
            holder.text.setTextColor(Color.argb(80, red, green, blue));
        } else {
            holder.text.setTextColor(Color.BLACK);
        }

        // A count of zero hides the badge; any other value shows it as text.
        if (menu.getNumNotif() == 0) {
            holder.numNotif.setVisibility(View.GONE);
        } else {
            holder.numNotif.setVisibility(View.VISIBLE);
            holder.numNotif.setText(String.valueOf(menu.getNumNotif()));
        }

        holder.vis.setOnClickListener(v -> {

            boolean canChangeVisibility = false;
            int deltaTime = -1;
            // A null or unrecognised policy always allows the toggle. The two system policies
            // allow it only for system groups, and only the temporary one reads a delta time.
            if (menu.getVisibility() != null) {
                switch (menu.getVisibility()) {
                    case "system":
                        if (menu.isSystem()) {
                            canChangeVisibility = true;
                        }
                        break;
                    case "systemTemporarilyVisible":
                        if (menu.isSystem()) {
                            canChangeVisibility = true;
                            deltaTime = menu.getVisibilityDeltaTime();
                        }
                        break;
                    default:
                        canChangeVisibility = true;
                }
            } else {
                canChangeVisibility = true;
            }
            if (canChangeVisibility) {

                BodyVisibilityGroup body;
                holder.visibility = holder.visibility.next();

                switch (holder.visibility) {
                    // Each body pairs the group's map flag with the new visibility, both as
                    // "true"/"false" strings; for example, a group shown on the map and switched
                    // off sends ("true", "false").
                    case invisible:
                        holder.vis.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.ic_unvisible_dark));
                        holder.vis.clearColorFilter();
                        menu.setIamVisible(false);
                        String valFake = menu.isShowedMap() ? "true" : "false";
                        body = new BodyVisibilityGroup(valFake, "false");
                        break;
                    case visible:
                        if (!mItems.get(posSel).isAnonymous()) {
                            holder.vis.
                                    setImageDrawable(ContextCompat.getDrawable(mContext
                                            , R.mipmap.ic_visible_dark));
                        } else {
                            holder.vis.setImageDrawable(
                                    Common.getColorAnon(mContext, mItems.get(posSel).getHash()));
                        }
                        menu.setIamVisible(true);
                        String val = menu.isShowedMap() ? "true" : "false";
                        body = new BodyVisibilityGroup(val, "true");
                        break;
                    // Never reached with two enum values, but Java needs it so that body is
                    // definitely assigned.
                    default:
                        body = new BodyVisibilityGroup("true", "true");
                        break;
                }
                ArrayList<Object> list = new ArrayList<>();
                list.add(mItems.get(posSel).getHash());
                list.add(holder.attenderHash);
                // The group is passed only when deltaTime was changed from -1; otherwise the
                // listener receives null.
                visibilityListener.onVisibilityChanged(body, list, deltaTime == -1 ? null : menu);
            } else {
                // A blocked toggle leaves both the icon and the holder state unchanged.
                Toast.makeText(mContext, "No se puede cambiar la visibilidad en este grupo", Toast.LENGTH_SHORT).show();
            }
        });

        // Row taps report the bind-time position, not the GroupMenu.
        holder.itemView.setOnClickListener(v -> visibilityListener.onNavItemSelected(posSel));

    }


    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    private GroupMenu getItemAt(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    class Holder extends RecyclerView.ViewHolder {
        /**
         * Per-row toggle state, reset from the group on every bind.
         */
        Visibility visibility;
        TextView text;
        TextView numNotif;
        ImageView vis;
        RelativeLayout color;
        boolean ready;
        /**
         * Copied from the group at bind time and sent as the second element of the visibility
         * pair.
         */
        String attenderHash;

        public Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            numNotif = itemView.findViewById(R.id.num_notif);
            vis = itemView.findViewById(R.id.visible);
            color = itemView.findViewById(R.id.rel);
        }
    }
}
