/*
 * One page of a list result as a JAXB bean: its items, the overall total, the page count and
 * whether more items follow.
 */
package galravio.calendar.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Page<T> {
    @XmlElement
    private final boolean hasNext;
    @XmlElement
    private final long total;
    @XmlElement
    private final long pages;
    @XmlElement
    private final List<T> items;

    /**
     * Derives pages by rounding up and hasNext from a zero-based page index: with total 25 and
     * pageSize 10, pages is 2 + 1 = 3; page 1 with 10 items gives 10 + 10 = 20 < 25, so true, and
     * page 2 with 5 items gives 25, so false. pageSize must not be zero.
     */
    public Page(List<T> items, long total, long page, long pageSize) {
        this.items = items;
        this.total = total;
        this.pages = total / pageSize + (total % pageSize > 0 ? 1 : 0);
        this.hasNext = page * pageSize + items.size() < total;
    }

    /**
     * Takes all four values as given and computes nothing.
     */
    public Page(List<T> items, boolean hasNext, long total, long pages) {
        this.items = items;
        this.hasNext = hasNext;
        this.total = total;
        this.pages = pages;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public long getTotal() {
        return total;
    }

    public long getPages() {
        return pages;
    }

    public List<T> getItems() {
        return items;
    }
}
