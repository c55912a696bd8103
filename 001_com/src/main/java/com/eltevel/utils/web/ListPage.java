/*
 * Holds the paging arithmetic for a total element count. The constructor derives the page count
 * and clamps the requested page, and the other methods derive navigation flags, neighbouring page
 * numbers and 1-based element positions from those values.
 */
package com.eltevel.utils.web;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页类
 * <p/>
 */
public class ListPage {

    /**
     * 总页数
     */
    int lastPageNum;
    /**
     * 单页面读取的数据内容
     */
    @SuppressWarnings("rawtypes")
    private List elements;
    /**
     * 每页内容数
     */
    private int pageSize;
    /**
     * 页码
     */
    private int pageNumber;
    /**
     * 总内容数
     */
    private int totalElements;

    @SuppressWarnings("rawtypes")
    public ListPage(int totalElements, int pageNum, int pageSize) {
        this.pageSize = pageSize;
        this.totalElements = totalElements;
        this.elements = new ArrayList();
        this.pageSize = pageSize;
        this.pageNumber = pageNum;
        // Ceiling division: 45 elements at 10 per page gives 4 + 1 = 5 pages, while 40 gives
        // exactly 4; pageSize must be non-zero or the modulo throws ArithmeticException.
        this.lastPageNum = totalElements % pageSize != 0 ? (totalElements / pageSize + 1) : (totalElements / pageSize);
        // Out-of-range pages are clamped. With 0 elements lastPageNum is 0, so pageNumber goes to
        // 0 and then to 1, leaving a page 1 that isLastPage reports as last and hasNextPage as
        // having no successor.
        if (pageNumber > lastPageNum) {
            pageNumber = lastPageNum;
        }
        if (pageNumber <= 0) {
            pageNumber = 1;
        }
    }

    public boolean isFirstPage() {
        return getThisPageNumber() == 1;
    }

    public boolean isLastPage() {
        return getThisPageNumber() >= getLastPageNumber();
    }

    public boolean hasNextPage() {
        return getLastPageNumber() > getThisPageNumber();
    }

    public boolean hasPreviousPage() {
        return getThisPageNumber() > 1;
    }

    public int getLastPageNumber() {
        return lastPageNum;
    }

    @SuppressWarnings("rawtypes")
    public List getThisPageElements() {
        if (elements.size() == 0) {
            return elements;
        }
        // Converts the 1-based inclusive range to subList's 0-based start and exclusive end.
        return elements.subList(getThisPageFirstElementNumber() - 1,
                getThisPageLastElementNumber());
    }

    public int getTotalNumberOfElements() {
        return this.totalElements;
    }

    public int getThisPageFirstElementNumber() {
        return (getThisPageNumber() - 1) * getPageSize() + 1;
    }

    public int getThisPageLastElementNumber() {
        // The last page may be short: page 5 of 45 at 10 per page starts at 41, a full page would
        // end at 50, so 45 is returned.
        int fullPage = getThisPageFirstElementNumber() + getPageSize() - 1;
        return getTotalNumberOfElements() >= fullPage ? fullPage
                : getTotalNumberOfElements();
    }

    public int getNextPageNumber() {
        if (hasNextPage()) {
            return this.getThisPageNumber() + 1;
        } else {
            // On the last page the current number is returned, so a next link stays on the same
            // page.
            return this.getThisPageNumber();
        }
    }

    public int getPreviousPageNumber() {
        if (this.hasPreviousPage()) {
            return getThisPageNumber() - 1;
        } else {
            return this.getThisPageNumber();
        }

    }

    public int getPageSize() {
        return pageSize;
    }

    public int getThisPageNumber() {
        return pageNumber;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ListPage" + "->" + "pageNumber:" + this.pageNumber);
        sb.append(",lastPageNum:" + this.lastPageNum);
        sb.append(",pageSize:" + this.pageSize);
        return sb.toString();
    }
}
