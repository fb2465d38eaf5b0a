package com.brivarel.application.page.history;

import com.brivarel.application.page.Page;

/**
 * Keeper of visited pages: PageManager pushes the page it leaves and pops the one to go back to.
 */
public interface IVisitPageListener {

    /**
     * @return the last pushed page, or null when there is none
     */
    Page pop();

    /**
     * @return 0 when the page was kept, -1 otherwise
     */
    int push(Page newPage);
}
