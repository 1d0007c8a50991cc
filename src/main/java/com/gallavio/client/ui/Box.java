package com.gallavio.client.ui;

/**
 * A wrapper that packs an Object, so that it can be told apart from plain Strings.
 * The open item representation handles both strings and boxed objects explicitly.
 */
public class Box {
    
    /**
     * Content may be null; two Boxes holding null are equal.
     */
    private Object content = null;

    public Box(Object content) {
        this.content = content;
    }
    
    public Object getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Box box = (Box) o;

        // Equality and hashCode rest on the content alone, so a Box works as a map key only while
        // its content's hash does not change.
        if (content != null ? !content.equals(box.content) : box.content != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return content != null ? content.hashCode() : 0;
    }
}
