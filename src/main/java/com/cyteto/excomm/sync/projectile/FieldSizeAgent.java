/*
 * Supplies column length limits used to truncate or protect synced text.
 */
package com.cyteto.excomm.sync.projectile;

public interface FieldSizeAgent {

    public Integer getFieldSize(String tableName, String fieldName);

}
