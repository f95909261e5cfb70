/*
 * Groups TLV fields into one nested field of type -1, whose header adds a 4-byte child count after
 * the usual type, length and id. encode first encodes every child. It then writes its own header
 * with the summed length and appends the child sections in list order, so nested composites
 * recurse.
 */
package io.evnera.absolut.net.field;

import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DelegatingBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;

import java.util.ArrayList;
import java.util.Iterator;

public class CompositeField extends TlvField {

    /**
     * Kept equal to children.size() by add and clear; this count is written into the header.
     */
    private int childCount;
    protected ArrayList<TlvField> children;

    public CompositeField() {
        this.type = -1;
        this.length = 9 + 4;
        this.childCount = 0;
        this.children = new ArrayList<TlvField>();
    }

    @Override
    public DelegatingBuffer encode() {

        ArrayList<DelegatingBuffer> sections = new ArrayList<DelegatingBuffer>();
        Iterator<TlvField> childIter = this.children.iterator();

        // Reset to the 13-byte header before summing, so encoding the same field again does not
        // add up lengths twice.
        this.length = 9 + 4;
        while(childIter.hasNext()) {
            TlvField child = childIter.next();
            if(child != null) {
                DelegatingBuffer childSection = child.encode();
                if(childSection != null) {
                    // getLength is read after the child's encode, which recomputes the length of
                    // variable-size fields. Example: an IntField (13) and a ByteField (10) give 13
                    // + 13 + 10 = 36.
                    this.length = this.length + child.getLength();
                    sections.add(childSection);
                }
            }
        }

        BaseBuffer section = new DynamicBuffer(this.length);
        section.put(this.type);
        section.append(ByteUtils.intToBytes(this.length));
        section.append(ByteUtils.intToBytes(this.id));
        section.append(ByteUtils.intToBytes(this.childCount));
        Iterator<DelegatingBuffer> sectionIter = sections.iterator();
        while(sectionIter.hasNext()) {
            DelegatingBuffer childSection = sectionIter.next();
            if(childSection != null) {
                section.append(childSection.getBuffer());
            }
        }

        return new DelegatingBuffer(section);
    }

    /**
     * Any value set here is overwritten by the next encode.
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Assigns ids by position starting at 1 and overwrites any id the child had; null is ignored.
     */
    public void add(TlvField child) {
        if(child != null) {
            this.children.add(child);
            this.childCount = this.children.size();
            child.setId(this.childCount);
        }
    }

    public void clear() {
        this.children.clear();
        this.childCount = 0;
    }

    @Override
    public String toString() {
        String value = String.format("{ \"id\": %d, \"type\": \"%s\", \"length\": %d, \"size\": %d, \"primitives\": [", this.id, TlvField.typeName(this.type), this.length, this.childCount);

        for(int i=0; i<this.childCount; i++) {
            TlvField child = this.children.get(i);
            if(child != null) {
                value = value + child.toString();
            }

            if((i + 1) != this.childCount) {
                value = value + ", ";
            }
        }

        value = value + " ] }";

        return value;
    }
}
