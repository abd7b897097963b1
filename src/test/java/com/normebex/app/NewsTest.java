/*
 * Exercises the news list and news page screens against the server object, reading list rows and
 * taps through helpers shared from BrowseTest and HomeTest. The list test changes the server's
 * news before the screen loads, so cached rows and downloaded rows can be told apart. The page
 * tests check the body text, the images and the contact page's map buttons.
 */
package com.normebex.app;

import static com.normebex.app.BrowseTest.rows;
import static com.normebex.app.BrowseTest.taps;
import static com.normebex.app.HomeTest.served;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.ShopServer;

public class NewsTest extends AppTest {

    /**
     * Opens ViewNews for one item; kindex is the key the server's news map and the list's taps
     * use, e.g. 21 or 23.
     */
    private static ViewNews page(int kindex) {
        return open(ViewNews.class, new Intent(app(), ViewNews.class).putExtra("kindex", kindex));
    }

    @Test
    public void newsListShowsTheCachedRowsThenTheServersList() {
        Main main = open(Main.class);
        // The server answers from another thread, so its maps are changed under its lock: news 22
        // is dropped and 23 is added, and only the downloaded list can show that.
        synchronized (server) {
            server.news.remove(22);
            server.news.put(23, new ShopServer.News(23, "news", 3, 0, 0, "Summer sale", "", "1403-04-01", List.of(), "From Tir"));
        }
        click(main, R.id.menu_news);
        // Only created: the download's rows replace the cached ones when the main looper runs.
        ListNews list = Robolectric.buildActivity(ListNews.class, next(main)).create().get();
        assertEquals("News", text(list, R.id.txt_header_title));
        // Before the looper runs, the list holds the two cached rows, each rendered as
        // title|date|.
        assertEquals(List.of("ارسال رایگان|1403-02-10|", "ساعات کاری نوروز|1403-01-01|"), rows(list));
        idle();
        // After idle, the cached 1403-02-10 row is gone and the new item 23 comes first.
        assertEquals(List.of("Summer sale|1403-04-01|", "ساعات کاری نوروز|1403-01-01|"), rows(list));
        assertEquals(List.of(".ViewNews kindex=23", ".ViewNews kindex=21"), taps(list));
    }

    @Test
    public void newsListClosedDuringItsDownloadStillStoresIt() throws Exception {
        closeWhileWriting(ListNews.class, new Intent(app(), ListNews.class).putExtra("kind", "news"));
        // Two rows of kind news are in the local news table even though the screen was closed
        // during the download.
        assertEquals(2, stored("news", "where (kind='news')"));
    }

    @Test
    public void newsPageClosedDuringItsRequestStillStoresTheNews() throws Exception {
        closeWhileWriting(ViewNews.class, new Intent(app(), ViewNews.class).putExtra("kindex", 21));
        assertEquals(1, stored("news", "where (kindex='21')"));
    }

    @Test
    public void newsPageShowsTheServersTextWithoutImageLinesAndItsImages() {
        open(Main.class);
        synchronized (server) {
            // The body lines image1 and image2 mark image places; the page drops them from the
            // text and shows the two listed files instead.
            server.news.put(21, new ShopServer.News(21, "news", 1, 0, 7, "Nowruz hours", "", "1403-01-01",
                    List.of("n21.png", "n21b.png"), "Closed\nimage1\nOpen again\nimage2\n"));
        }
        ViewNews page = page(21);
        assertEquals("Nowruz hours", text(page, R.id.txt_header_title));
        assertEquals("Closed\nOpen again\n", text(page, R.id.txt_des));
        ViewGroup images = page.findViewById(R.id.lin_image);
        assertEquals(2, images.getChildCount());
        assertTrue(served(images.getChildAt(0)) && served(images.getChildAt(1)));
        // The second image is kept on disk under C.PATH with a news_ prefix.
        assertTrue(new File(C.PATH, "news_n21b.png").exists());
        assertFalse(shown(page, R.id.scrollview_map));
    }

    @Test
    public void contactPageShowsTheMapButtonsThatOpenTheirMaps() {
        ViewNews page = page(2);
        assertEquals("تماس با ما", text(page, R.id.txt_header_title));
        assertTrue(shown(page, R.id.scrollview_map));
        List<String> links = new ArrayList<>();
        // Each click's next intent is recorded as its action and data, so one assertion checks all
        // four buttons in order.
        for (int id : new int[] {R.id.btn_map0, R.id.btn_map1, R.id.btn_map2, R.id.btn_map3}) {
            click(page, id);
            Intent intent = next(page);
            links.add(intent.getAction() + " " + intent.getDataString());
        }
        String maps = Intent.ACTION_VIEW + " http://www.google.com/maps/place/";
        assertEquals(List.of(maps + "35.817+50.947556", maps + "35.660611+51.348861", maps + "35.5925+51.304722",
                maps + "35.646028+51.200417"), links);
    }
}
