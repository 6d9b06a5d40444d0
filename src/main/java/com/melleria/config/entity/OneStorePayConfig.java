/*
 * Declares no fields or methods; instances carry no data.
 */
package com.melleria.config.entity;

public class OneStorePayConfig {

}
