/*
 * Gives access to the super-star list a feed item carries.
 */
package mobi.quarador.music.standard.model;

import java.util.List;

public interface SuperStarHolder {
    List<SuperStarBean> getSuperStars();
}
