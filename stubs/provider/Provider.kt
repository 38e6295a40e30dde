/*
 * Stand-in for the shrunk marker interface R/MultiSourceHolder implements beside its factory,
 * loader and encoder roles.
 */
package provider

interface Provider
