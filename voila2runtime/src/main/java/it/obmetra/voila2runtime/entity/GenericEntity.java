package it.obmetra.voila2runtime.entity;

/**
 * Base class of the entities of the generated applications.
 */
public abstract class GenericEntity {
}
