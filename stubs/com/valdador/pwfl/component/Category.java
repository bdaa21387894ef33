package com.valdador.pwfl.component;

/**
 * Stand-in for the platform's data source category type; the platform only shows a category's name.
 */
public interface Category {
}
