/*
 * Reports the maximum length of string-typed fields, read from the metadata manager for a template
 * and field. @Memoized caches results per argument pair, so a repeated lookup does not query
 * again; fields that are not strings, or that have no metadata or type, yield null.
 */
package com.cyteto.excomm.sync.projectile

import de.projectile.api.meta.MetaData
import de.projectile.restclient.meta.MetaDataManager

import groovy.transform.CompileStatic
import groovy.transform.Memoized

@CompileStatic
class FieldSizeManager implements FieldSizeAgent {

  private MetaDataManager manager

  FieldSizeManager( MetaDataManager manager ) {
    super()
    this.manager = manager
  }

  @Override
  @Memoized
  Integer getFieldSize( String template, String field ) {
    MetaData metaData = manager.getEntityTypeFieldMeta( template, field )
    if ( metaData != null && metaData.type != null && metaData.type == "STRING" ) {
      return metaData.maxLength
    }

    return null
  }
}
