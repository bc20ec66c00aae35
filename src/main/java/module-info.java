/**
 * Declares the module's needs for caching, logging, backports and platform numbering APIs, and
 * exports only the local numbering package.
 */
module com.e1c.g5rt.numbering.local {
  requires com.google.common;
  requires org.slf4j;
  requires streamsupport;
  requires org.threeten.bp;
  requires com.e1c.annotations;
  requires com.e1c.g5rt.appengine.core.numbering.espi;
  requires com.e1c.g5rt.appengine.core.variant.shared;
  requires com.e1c.g5rt.utils.common;

  exports com.e1c.g5rt.numbering.local;
}
