/*
 * Feeds a RecyclerView with one slide per ImageItem. Each row is inflated from the slider item
 * layout, and binding hands the item at that position to its holder. The holder has Glide load
 * either the item's local file or a placeholder drawable into the ImageView. The list is kept by
 * reference, so later changes to it appear only after the adapter is notified.
 */
package de.lorvenix.gba.component.imageupload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.lorvenix.R;

import java.util.List;

public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.SliderViewHolder> {

    private List<ImageItem> imageItems;

    public ImagePagerAdapter(List<ImageItem> imageItems) {
        this.imageItems = imageItems;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is still
        // passed so the XML layout params apply.
        return new SliderViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_image_upload_slider_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        holder.setImage(imageItems.get(position));
    }

    @Override
    public int getItemCount() {
        return imageItems.size();
    }

    class SliderViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        void setImage(ImageItem imageItem) {
            // Only a null file selects the placeholder; a file that no longer exists on disk still
            // goes to Glide.
            if (imageItem.getLocalImageFile() == null) {
                Glide.with(imageView.getContext())
                        .load(R.drawable.placeholder3)
                        .into(imageView);
            } else {
                Glide.with(imageView.getContext())
                        .load(imageItem.getLocalImageFile())
                        .into(imageView);
            }
        }
    }

}
