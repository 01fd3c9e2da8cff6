// Stand-in for the TagView library (com.github.tommykw.tagview): turns an item into its label text.
package com.github.tommykw.tagview;

public interface DataTransform<T> {
    String transfer(T data);
}
