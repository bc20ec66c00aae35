/** Stand-in for the engine's module com.e1c.g5rt.appengine.core.numbering.espi. */
module com.e1c.g5rt.appengine.core.numbering.espi {
  requires transitive com.e1c.annotations;
  requires transitive com.e1c.g5rt.appengine.core.variant.shared;

  exports com.e1c.g5rt.appengine.core.numbering.espi;
}
