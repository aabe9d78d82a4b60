/*
 * Builds folios, articles, other parts, sections and subscriptions, always in the same three
 * steps. It constructs the object from a descriptor or receipt, lets the injected application
 * ObjectGraph fill the object's @Inject members, and then calls postConstruct. Because of that
 * order, postConstruct always runs on a fully injected object. Parts and sections receive the
 * Folio they belong to. createFolio hands this factory to the new Folio.
 */
package com.brironix.subaru.drive.android.model;

import com.brironix.subaru.drive.android.model.vo.ArticleDescriptor;
import com.brironix.subaru.drive.android.model.vo.FolioDescriptor;
import com.brironix.subaru.drive.android.model.vo.SectionDescriptor;
import com.brironix.subaru.drive.android.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app is using Dagger dependency injection, and these are the instructions on how to create each instance.
 */
@Singleton
public class FolioFactory
{
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public FolioFactory()
	{
	}

	public Folio createFolio(FolioDescriptor folioDescriptor)
	{
		// If postConstruct ran before inject here, it would see an object whose injected members
		// are still unset.
		Folio folio = new Folio(folioDescriptor, this);
		applicationGraph.inject(folio);
		folio.postConstruct();

		return folio;
	}

	public Article createArticle(ArticleDescriptor articleDescriptor, Folio folio)
	{
		Article article = new Article(articleDescriptor, folio);
		applicationGraph.inject(article);
		article.postConstruct();

		return article;
	}

	public OtherFolioPart createOtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio)
	{
		OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, folio);
		applicationGraph.inject(otherFolioPart);
		otherFolioPart.postConstruct();

		return otherFolioPart;
	}

	public Section createSection(SectionDescriptor sectionDescriptor, Folio folio)
	{
		Section section = new Section(sectionDescriptor, folio);
		applicationGraph.inject(section);
		section.postConstruct();
		return section;
	}

	public Subscription createSubscription(Receipt receipt)
	{
		Subscription subscription = new Subscription(receipt);
		applicationGraph.inject(subscription);
		subscription.postConstruct();
		return subscription;
	}
}
