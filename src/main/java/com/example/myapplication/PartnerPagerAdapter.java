/*
 * Supplies a fixed set of two partner slides, each a logo, title and description resource, to a
 * RecyclerView pager; onCreateViewHolder inflates item_landing_partner, the holder caches its
 * three views once, and onBindViewHolder fills them from the slide at the given position.
 */
package com.example.myapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PartnerPagerAdapter extends RecyclerView.Adapter<PartnerPagerAdapter.PartnerViewHolder> {

    /**
     * Array order is display order, and getItemCount follows its length, so adding an entry adds a
     * page.
     */
    private static final PartnerSlide[] SLIDES = new PartnerSlide[]{
            new PartnerSlide(R.drawable.logo_cemo, R.string.landing_partner_cemo, R.string.footer_location),
            new PartnerSlide(R.drawable.logo_bago_city, R.string.landing_partner_city, R.string.landing_partner_city_desc)
    };

    @NonNull
    @Override
    public PartnerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_landing_partner, parent, false);
        return new PartnerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PartnerViewHolder holder, int position) {
        // Position indexes SLIDES directly, which holds because the item count is the array
        // length.
        PartnerSlide slide = SLIDES[position];
        holder.logo.setImageResource(slide.logoRes);

        // The city logo is shown zoomed in; other logos at normal scale.
        if (slide.logoRes == R.drawable.logo_bago_city) {
            // Compared by drawable resource id, so the 1.55 zoom follows that logo wherever it
            // sits in SLIDES.
            holder.logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.logo.setScaleX(1.55f);
            holder.logo.setScaleY(1.55f);
        } else {
            // The scale is reset here because holders are recycled; a view that last showed the
            // city logo would otherwise keep its zoom.
            holder.logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.logo.setScaleX(1f);
            holder.logo.setScaleY(1f);
        }

        holder.title.setText(slide.titleRes);
        holder.desc.setText(slide.descRes);
    }

    @Override
    public int getItemCount() {
        return SLIDES.length;
    }

    /**
     * Looks up the logo, title and description views once at creation so binding needs no repeated
     * findViewById.
     */
    static class PartnerViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView title;
        final TextView desc;

        PartnerViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.ivPartnerLogo);
            title = itemView.findViewById(R.id.tvPartnerTitle);
            desc = itemView.findViewById(R.id.tvPartnerDesc);
        }
    }

    /**
     * Immutable triple of resource ids, read only in onBindViewHolder.
     */
    private static class PartnerSlide {
        final int logoRes;
        final int titleRes;
        final int descRes;

        PartnerSlide(int logoRes, int titleRes, int descRes) {
            this.logoRes = logoRes;
            this.titleRes = titleRes;
            this.descRes = descRes;
        }
    }
}
