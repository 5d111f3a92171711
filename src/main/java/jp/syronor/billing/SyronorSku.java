/*
 * Mutable record for one purchasable item: code, display title, point amount, price, their
 * formatted strings, icon and an availability flag that starts true.
 */
package jp.syronor.billing;

import android.graphics.drawable.Drawable;

public class SyronorSku {
    public String itemCode;
    public String title;
    public int point;
    public double price;
    public String pointString;
    public String priceString;
    public int type;
    public Drawable iconImage;
    public boolean isAvailable = true;
    
    public SyronorSku() {}
    public SyronorSku(String itemCode, String title, int point) {
        this.itemCode = itemCode;
        this.title = title;
        this.point = point;
    }
}
