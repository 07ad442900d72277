/*
 * Maps a named binary file, tagged with a FileType, to a JPA entity. The named queries return
 * names in name order, either all of them or those of one type, or they fetch the entity by name
 * and optionally by type.
 */
package com.melraro.nms.model.visualAttributes;

import com.melraro.nms.model.NmsEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * A file stored for the clients (an image of the network maps, ...), by name and kind.
 */
@Entity
@Table(name = "FILE")
@NamedQueries({
    @NamedQuery(name = "File.findAllNames", query = "SELECT f.name FROM File f ORDER BY f.name"),
    @NamedQuery(name = "File.findAllNamesByType",
        query = "SELECT f.name FROM File f WHERE f.type = :fileType ORDER BY f.name"),
    @NamedQuery(name = "File.findByName", query = "SELECT f FROM File f WHERE f.name = :name"),
    @NamedQuery(name = "File.findByNameAndType",
        query = "SELECT f FROM File f WHERE f.name = :name AND f.type = :type")
})
public class File extends NmsEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of stored file.
     */
    public enum FileType {
        IMAGES
    }

    private String name;

    // ORDINAL stores the constant's position, so reordering FileType or inserting a constant
    // before IMAGES changes the meaning of rows already stored.
    @Enumerated(EnumType.ORDINAL)
    private FileType type;

    // The length sets the size of the generated column, and the whole content is held in memory as
    // one array.
    @Lob
    @Column(length = 16777215)
    private byte[] data;

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
