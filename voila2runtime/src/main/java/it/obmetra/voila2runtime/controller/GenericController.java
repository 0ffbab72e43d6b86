/*
 * Base for controllers that turns report bytes, already produced elsewhere, into HTTP responses.
 * The PDF and XLS helpers only choose a media type and hand off to genJasperReport. That method
 * returns a 200 ResponseEntity with the content type and a no-cache header set.
 * prepareReportResponse instead writes the bytes straight to the servlet response.
 */
package it.obmetra.voila2runtime.controller;

import it.obmetra.voila2runtime.entity.GenericEntity;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class GenericController<T extends GenericEntity> {

	protected ResponseEntity<byte[]> genJasperReportPdf(byte[] pdfReport) {

		return genJasperReport(pdfReport, MediaType.APPLICATION_PDF);
	}

	protected ResponseEntity<byte[]> genJasperReportXls(byte[] report) {

		return genJasperReport(report, new MediaType("application", "vnd.ms-excel"));
	}

	protected ResponseEntity<byte[]> genJasperReport(byte[] report, MediaType type) {

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(type);
		headers.setCacheControl(CacheControl.noCache().getHeaderValue());

		return ResponseEntity.ok().headers(headers).body(report);
	}

	protected void prepareReportResponse(String fileName, byte[] documentBody, HttpServletResponse response,
			MediaType mediaType, String contentType) {

		// The attachment disposition makes clients download the body under fileName. Any
		// IOException from writing to the output stream is rethrown unchecked, so callers need no
		// throws clause.
		response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
		response.setContentType(contentType);
		try {
			response.getOutputStream().write(documentBody);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
