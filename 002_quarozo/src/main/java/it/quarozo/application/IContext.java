/*
 * Combines the request and response contexts into one type for code that needs both.
 */
package it.quarozo.application;

public interface IContext extends IRequestContext, IResponseContext {
}
