package teldevio.project.menutiumdelivery.entities;

import java.io.Serializable;
import java.util.Map;

/**
 * An option of an order item with its single chosen element or its chosen elements. Options sort by
 * name.
 */
public class Option implements Serializable, Comparable<Option> {

    private String name;
    private Element element;
    private Map<String, Element> elements;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public Map<String, Element> getElements() {
        return elements;
    }

    public void setElements(Map<String, Element> elements) {
        this.elements = elements;
    }

    @Override
    public int compareTo(Option o) {
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }
}
